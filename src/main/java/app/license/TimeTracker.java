/*
 * Keeps a clock in seconds that does not move backwards when the wall clock is set back, by
 * combining the wall clock with time since boot. It also keeps a high-water mark, maxSeenSec, and
 * reports changes to it through a callback. All fields are read and written under one lock. The
 * constructor leaves serverTimeSec at 0, so the first currentServerTimeSec call sets the starting
 * value; syncWithServer is the only path that moves time backwards.
 */
package app.license;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * 可信时间跟踪：以墙钟与开机经过时间推算当前时间（秒），
 * 并维护高水位 maxSeenSec，变化时通过回调通知。
 */
public final class TimeTracker {

    /**
     * 0 means not yet set; both methods test for this.
     */
    public long serverTimeSec;
    public long elapsedBaseMs;
    public final Function1 maxSeenCallback;
    public final Function0 wallProvider;
    public final Function0 elapsedProvider;
    public final Object lock;
    public long maxSeenSec;

    public TimeTracker(long initialMaxSeenSec, Function1 maxSeenCallback) {
        SystemProvider wall = new SystemProvider(0);
        SystemProvider elapsed = new SystemProvider(1);
        this.maxSeenCallback = maxSeenCallback;
        this.wallProvider = wall;
        this.elapsedProvider = elapsed;
        this.lock = new Object();
        this.maxSeenSec = initialMaxSeenSec;
    }

    /**
     * 与服务端时间对齐：
     * - 本地时间超前服务端 60s 以上时回退到服务端时间，并重置 elapsed 基准，返回 true
     * - 否则仅在服务端时间更大时抬高 maxSeenSec
     */
    public static boolean syncWithServer(TimeTracker tracker, long newServerTimeSec) {
        if (newServerTimeSec <= 0L) return false;
        boolean reset = false;
        synchronized (tracker.lock) {
            // Before the first currentServerTimeSec call, the persisted high-water mark stands in
            // for the current time.
            long currentServerSec = (tracker.serverTimeSec > 0L)
                    ? tracker.serverTimeSec
                    : tracker.maxSeenSec;
            // Example: with a current value of 10,100 and a server value of 10,000, the difference
            // of 100 exceeds 60 and triggers a reset. At 10,050 there is no reset, and maxSeenSec
            // rises only if 10,000 is greater.
            if (currentServerSec > newServerTimeSec + 60L) {
                tracker.serverTimeSec = newServerTimeSec;
                // Resetting the elapsed base makes the next currentServerTimeSec call add only
                // time that passed after this reset; that call still takes the maximum with the
                // wall clock.
                tracker.elapsedBaseMs = ((Number) tracker.elapsedProvider.invoke()).longValue();
                tracker.maxSeenSec = newServerTimeSec;
                // Callback failures are swallowed, so the in-memory state changes above still
                // stand.
                try { tracker.maxSeenCallback.invoke(newServerTimeSec); } catch (Throwable ignored) {}
                reset = true;
            } else if (newServerTimeSec > tracker.maxSeenSec) {
                tracker.maxSeenSec = newServerTimeSec;
                try { tracker.maxSeenCallback.invoke(newServerTimeSec); } catch (Throwable ignored) {}
            }
        }
        return reset;
    }

    /**
     * 获取当前可信时间（秒）：
     * 首次取 max(墙钟, maxSeenSec)；之后取 max(墙钟, 上次值 + elapsed 增量)。
     * 比 maxSeenSec 高出 300s 以上时更新 maxSeenSec。
     */
    public long currentServerTimeSec() {
        synchronized (lock) {
            long wallMs = ((Number) wallProvider.invoke()).longValue();
            long wallSec = wallMs / 1000;
            long elapsedMs = ((Number) elapsedProvider.invoke()).longValue();

            if (serverTimeSec == 0L) {
                serverTimeSec = Math.max(wallSec, maxSeenSec);
                elapsedBaseMs = elapsedMs;
            } else {
                // Integer division drops any remainder under one second, and it is lost because
                // the base moves to elapsedMs below.
                long elapsedSecDelta = (elapsedMs - elapsedBaseMs) / 1000;
                // elapsed 不应倒退
                serverTimeSec = Math.max(wallSec, serverTimeSec + (elapsedSecDelta >= 0L ? elapsedSecDelta : 0L));
                elapsedBaseMs = elapsedMs;
            }

            long current = serverTimeSec;
            // Persists at most once per 300 s of advance. Example: with maxSeenSec 1000, a current
            // value of 1299 writes nothing, while 1300 writes.
            if (current - maxSeenSec >= 300L) {
                maxSeenSec = current;
                try { maxSeenCallback.invoke(current); } catch (Throwable ignored) {}
            }

            return serverTimeSec;
        }
    }
}
