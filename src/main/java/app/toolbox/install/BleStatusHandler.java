/*
 * Routes BLE events into a ShareCallbacks sink. The two-argument form takes a peer address plus
 * either a reason or an error code. The one-argument form takes connection flags, status texts,
 * location frames or advertising failures. The connection-flag kinds also push the new state into
 * the application's NetShareServer and LocationPusher, found through SharingManager.context,
 * before reporting a status through SharingManager. SharingManager's static state is read here;
 * kinds 2 and 8 also consult its active-client check.
 */
package app.toolbox.install;

import android.content.Context;

import com.seldanex.core.protocol.LocationFrame;
import com.seldanex.provider.GpsApp;

import app.gallarel.net.NetShareUtils;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;
import app.location.LocationPusher;

/**
 * One callback type for several BLE events: kind picks the branch, and every branch returns
 * Unit.INSTANCE.
 */
public final class BleStatusHandler implements Function1, Function2 {

    /**
     * The kinds used by the two-argument invoke are 1, 5 and 7 plus the fall-through; the
     * one-argument invoke uses 0, 2, 3, 4, 6, 8 and 9 plus its default.
     */
    public final int kind;
    public final ShareCallbacks sink;

    public BleStatusHandler(ShareCallbacks sink, int kind) {
        this.kind = kind;
        this.sink = sink;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        String reason;
        String address;
        String peerAddress;
        switch (this.kind) {
            case 1:
                peerAddress = (String) obj;
                reason = (String) obj2;
                sink.showStatus(reason);
                return Unit.INSTANCE;
            case 5:
                address = (String) obj;
                int errorCode = ((Integer) obj2).intValue();
                // takeLast keeps only the last five characters of the address, so
                // "AA:BB:CC:DD:EE:FF" shows as "EE:FF"; the error code is appended in decimal.
                sink.showStatus("\u8fde\u63a5\u5f02\u5e38\uff08\u5730\u5740 " + StringsKt.takeLast(address, 5)
                        + "\uff0c\u84dd\u7259\u9519\u8bef\u7801 " + errorCode + "\uff09\u00b7 \u5df2\u5ffd\u7565");
                return Unit.INSTANCE;
            case 7:
                peerAddress = (String) obj;
                reason = (String) obj2;
                sink.showStatus(reason);
                return Unit.INSTANCE;
            default:
                break;
        }
        // Every kind other than 1, 5 and 7 lands here and produces the same text as kind 5.
        address = (String) obj;
        int errorCode = ((Integer) obj2).intValue();
        sink.showStatus("\u8fde\u63a5\u5f02\u5e38\uff08\u5730\u5740 " + StringsKt.takeLast(address, 5)
                + "\uff0c\u84dd\u7259\u9519\u8bef\u7801 " + errorCode + "\uff09\u00b7 \u5df2\u5ffd\u7565");
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object obj) {
        String advertisingStatus = "BLE \u5e7f\u64ad\u4e2d \u00b7 \u7b49\u5f85\u63a5\u6536\u7aef\u8fde\u63a5";
        switch (this.kind) {
            case 0: {
                boolean connected = ((Boolean) obj).booleanValue();
                // Tell the location pusher whether a receiver is connected
                try {
                    // If the context is null or its application is not a GpsApp, the server and
                    // pusher are left alone and only the status report below runs.
                    Context context = SharingManager.context;
                    Context applicationContext = context != null ? context.getApplicationContext() : null;
                    GpsApp app = applicationContext instanceof GpsApp ? (GpsApp) applicationContext : null;
                    if (app != null) {
                        // The LAN server skips its NSD re-registration while a BLE receiver carries the share.
                        app.getNetShareServer().bleActive = connected;
                        LocationPusher pusher = app.getLocationPusher();
                        // Only a real change of connection state touches the pusher, so repeated
                        // identical events never reschedule. With a positive interval, connecting
                        // drops the pending task and disconnecting schedules a push one interval
                        // ahead; an interval of 0 or less leaves scheduling untouched.
                        if (pusher.receiverConnected != connected) {
                            pusher.receiverConnected = connected;
                            if (pusher.interval > 0) {
                                if (connected) {
                                    if (pusher.pendingTask != null) {
                                        pusher.pendingTask = null;
                                    }
                                } else {
                                    pusher.schedule(pusher.interval);
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Any throwable is converted and discarded, so a failure here never blocks the
                    // status report that follows.
                    NetShareUtils.toFailure(e);
                }
                // A disconnect falls back to the advertising-and-waiting text held in
                // advertisingStatus.
                SharingManager.reportStatus(sink, connected
                        ? "\u63a5\u6536\u7aef\u5df2\u8fde\u63a5 \u00b7 \u7b49\u5f85\u8ba2\u9605\u2026" : advertisingStatus);
                return Unit.INSTANCE;
            }
            case 2:
                // The text is shown only when SharingManager reports no active clients.
                if (!SharingManager.hasActiveClients()) {
                    sink.showStatus((String) obj);
                }
                return Unit.INSTANCE;
            case 3: {
                // Identical to kind 0; keep the two branches in step when changing either.
                boolean connected = ((Boolean) obj).booleanValue();
                // Tell the location pusher whether a receiver is connected
                try {
                    Context context = SharingManager.context;
                    Context applicationContext = context != null ? context.getApplicationContext() : null;
                    GpsApp app = applicationContext instanceof GpsApp ? (GpsApp) applicationContext : null;
                    if (app != null) {
                        // The LAN server skips its NSD re-registration while a BLE receiver carries the share.
                        app.getNetShareServer().bleActive = connected;
                        LocationPusher pusher = app.getLocationPusher();
                        if (pusher.receiverConnected != connected) {
                            pusher.receiverConnected = connected;
                            if (pusher.interval > 0) {
                                if (connected) {
                                    if (pusher.pendingTask != null) {
                                        pusher.pendingTask = null;
                                    }
                                } else {
                                    pusher.schedule(pusher.interval);
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    NetShareUtils.toFailure(e);
                }
                SharingManager.reportStatus(sink, connected
                        ? "\u63a5\u6536\u7aef\u5df2\u8fde\u63a5 \u00b7 \u7b49\u5f85\u8ba2\u9605\u2026" : advertisingStatus);
                return Unit.INSTANCE;
            }
            case 4:
                // Kinds 4 and 9 forward the frame to the sink unchanged.
                sink.sendFrame((LocationFrame) obj);
                return Unit.INSTANCE;
            case 6:
                // Kind 6 and any unlisted kind prefix the reason with a fixed failure text;
                // String.concat throws NullPointerException if obj is null.
                sink.showStatus("\u5e7f\u64ad\u542f\u52a8\u5931\u8d25\uff1a".concat((String) obj));
                return Unit.INSTANCE;
            case 8:
                if (!SharingManager.hasActiveClients()) {
                    sink.showStatus((String) obj);
                }
                return Unit.INSTANCE;
            case 9:
                sink.sendFrame((LocationFrame) obj);
                return Unit.INSTANCE;
            default:
                sink.showStatus("\u5e7f\u64ad\u542f\u52a8\u5931\u8d25\uff1a".concat((String) obj));
                return Unit.INSTANCE;
        }
    }
}
