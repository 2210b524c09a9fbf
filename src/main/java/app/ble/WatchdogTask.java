/*
 * Periodic checks on a BleSharingServer, run on its main handler, with mode choosing the job: mode
 * 0 is an advertising health check repeated every 30s, and any other mode is a connection watchdog
 * repeated every 2s. Each run reposts itself only while the server's running flag is set, so
 * clearing it ends the chain at the next tick. The health check escalates from quick advertising
 * restarts to a single rebuild request and then to a restart after long idle. The watchdog reports
 * a silent subscriber once until a new link is accepted, and evicts devices silent past a per-role
 * limit.
 */
package app.ble;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;

import com.seldanex.core.protocol.ChannelStatus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class WatchdogTask implements Runnable {
    /**
     * 0 selects the health check; every other value selects the connection watchdog.
     */
    public final int mode;
    public final BleSharingServer owner;

    public WatchdogTask(final BleSharingServer owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (mode) {
            case 0:
                // Health check: restart advertising when no receiver has shown up for a while
                if (owner.running.get()) {
                    BleSharingServer server = owner;
                    boolean active = server.networkChannelActive;
                    boolean quickCheck = false;
                    // Network activity or any BLE device counts as not idle: the quick-check
                    // budget and rebuild flag are reset and idleSince restarts from now.
                    if (active) {
                        server.quickCheckCount = 0;
                        server.rebuildRequested = false;
                        server.idleSince = SystemClock.elapsedRealtime();
                        owner.mainHandler.postDelayed(this, 30000L);
                    } else if (!server.bleDevices.isEmpty()) {
                        server.quickCheckCount = 0;
                        server.rebuildRequested = false;
                        server.idleSince = SystemClock.elapsedRealtime();
                        owner.mainHandler.postDelayed(this, 30000L);
                    } else {
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        long idle = elapsedRealtime - server.idleSince;
                        // Example with advertising on: idle 95s and quickCheckCount 0 gives a
                        // quick check; after two of them, 240s of idle without a restart requests
                        // the rebuild once, and 300s forces a restart. Each restart resets
                        // idleSince, so these thresholds count from the last restart; checks only
                        // run every 30s, so a threshold is acted on at the first tick at or past
                        // it.
                        boolean longIdle = idle >= 300000L;
                        if (server.advStarted && idle >= 90000L && owner.quickCheckCount < 2) {
                            quickCheck = true;
                        }
                        // This branch is the no-restart case: advertising is on, idle is under
                        // 300s and no quick check is due.
                        if (owner.advStarted && !longIdle && !quickCheck) {
                            if (idle >= 240000L && !owner.rebuildRequested) {
                                // Quick checks did not help: rebuild the whole share
                                owner.rebuildRequested = true;
                                owner.log("health-check: 快速核验 " + owner.quickCheckCount + " 次后仍 "
                                        + idle / 1000
                                        + "s 零入站 → 升级整体重建共享");
                                // rebuildRequested keeps this to one rebuild until activity clears
                                // it at the top of the check.
                                owner.mainHandler.post(new DispatchTask(owner, 19));
                            }
                        } else {
                            // Restart reasons, checked in order: advertising not started, a quick
                            // check due, or 300s of idle; only the quick check uses up the budget
                            // of two.
                            if (quickCheck) {
                                owner.quickCheckCount++;
                            }
                            owner.log("health-check: 主动重启广播（原因=" + (!owner.advStarted
                                    ? "未在广播"
                                    : quickCheck
                                    ? "启动后 " + idle / 1000
                                    + "s 零入站，快速核验第 " + owner.quickCheckCount
                                    + "/2 次" : "已 " + idle / 1000 + "s 零入站交互")
                                    + "；对抗 MIUI 后台静默冻结/覆盖安装后广播注册丢失）");
                            Function1 statusCallback = owner.statusCallback;
                            if (statusCallback != null) {
                                statusCallback.invoke("健康检查：主动重启广播（" + (quickCheck
                                        ? "启动后无人发现，核验重试"
                                        : "MIUI 后台可能冻结了广播器")
                                        + "）");
                            }
                            owner.stopAdvertising();
                            // idleSince is reset between stop and start, so the next quick check
                            // or long-idle restart counts from this restart.
                            owner.idleSince = SystemClock.elapsedRealtime();
                            owner.startAdvertising();
                        }
                        owner.mainHandler.postDelayed(this, 30000L);
                    }
                }
                return;
            default:
                // Connection watchdog: report a silent subscriber and drop unresponsive links
                if (owner.running.get()) {
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    if (!owner.bleDevices.isEmpty()) {
                        // A set staleReported means the stale report has already fired; accepting a
                        // new link clears it.
                        if (!owner.staleReported) {
                            // Only devices that are in bleDevices and also subscribed are
                            // considered for the stale report.
                            ArrayList<BluetoothDevice> list = new ArrayList<>();
                            for (BluetoothDevice device : owner.bleDevices) {
                                if (owner.subscribed.contains(device.getAddress())) {
                                    list.add(device);
                                }
                            }
                            // Latest activity among subscribed devices
                            Iterator<BluetoothDevice> iterator = list.iterator();
                            Long latest;
                            if (!iterator.hasNext()) {
                                latest = null;
                            } else {
                                BluetoothDevice device = iterator.next();
                                // lastActivityAt takes precedence over the connect time as a device's
                                // last activity, and a device with neither counts as 0.
                                Long seen = owner.lastActivityAt.get(device.getAddress());
                                long value;
                                if (seen != null) {
                                    value = seen;
                                } else {
                                    Long connected = owner.connectTimes.get(device.getAddress());
                                    value = connected != null ? connected.longValue() : 0L;
                                }
                                latest = value;
                                while (iterator.hasNext()) {
                                    BluetoothDevice next = iterator.next();
                                    Long nextSeen = owner.lastActivityAt.get(next.getAddress());
                                    long nextValue;
                                    if (nextSeen != null) {
                                        nextValue = nextSeen;
                                    } else {
                                        Long connected = owner.connectTimes.get(next.getAddress());
                                        nextValue = connected != null ? connected.longValue() : 0L;
                                    }
                                    Long candidate = nextValue;
                                    if (latest.compareTo(candidate) < 0) {
                                        latest = candidate;
                                    }
                                }
                            }
                            long latestValue;
                            if (latest != null) {
                                latestValue = latest;
                            } else {
                                latestValue = 0L;
                            }
                            // Example: newest subscribed activity at now - 7000 gives 7000 > 6000,
                            // so DISCONNECTED is pushed and staleCallback fires once; with no
                            // subscribed device, or only ones with neither timestamp, latestValue
                            // is 0 and nothing is reported.
                            if (latestValue > 0L && elapsedRealtime - latestValue > 6000L) {
                                owner.staleReported = true;
                                owner.pushChannelStatus(ChannelStatus.DISCONNECTED);
                                Function0 staleCallback = owner.staleCallback;
                                if (staleCallback != null) {
                                    staleCallback.invoke();
                                }
                            }
                        }
                        BleSharingServer server = owner;
                        // Iterates a new list copied from bleDevices, so evictDevice changing that
                        // set does not disturb the loop.
                        for (BluetoothDevice device : (List<BluetoothDevice>) CollectionsKt.toList(server.bleDevices)) {
                            String address = device.getAddress();
                            Long lastSeen = server.lastActivityAt.get(address);
                            if (lastSeen == null) {
                                lastSeen = server.connectTimes.get(address);
                                if (lastSeen == null) {
                                    continue;
                                }
                            }
                            long silent = elapsedRealtime - lastSeen;
                            // Silence limits are 60s for subscribers, 30s for handshakeDeadlines
                            // members and 120s for anything else. A device with no timestamp is
                            // never dropped here.
                            if (silent > (server.subscribed.contains(address) ? 60000L : server.handshakeDeadlines.containsKey(address) ? 30000L : 120000L)) {
                                Intrinsics.checkNotNull(address);
                                // Example: a subscribed device silent for 61000ms is evicted,
                                // while an unsubscribed one outside handshakeDeadlines lasts until
                                // past 120000ms; the log shows the silence in whole seconds.
                                server.evictDevice(device,
                                        "已清理无响应连接（" + StringsKt.takeLast(address, 5)
                                        + "，" + silent / 1000 + "s 无任何交互）");
                            }
                        }
                    }
                    // Reposts every 2s whenever running, whether or not any device is connected.
                    owner.mainHandler.postDelayed(this, 2000L);
                }
                return;
        }
    }
}
