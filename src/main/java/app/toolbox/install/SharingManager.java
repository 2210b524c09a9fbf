package app.toolbox.install;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import com.seldanex.core.license.ui.PurchaseGuideActivity;
import com.seldanex.provider.MainActivity;

import app.ble.BleSharingServer;
import app.license.LicenseManager;
import app.location.LocationTracker;
import app.net.NetShareServer;

/**
 * Starts and stops sharing as one whole: the BLE server while Bluetooth is on, location tracking,
 * and the LAN channel's sharing state. With Bluetooth off, sharing goes on over the LAN only.
 */
public final class SharingManager {
    public static Context context;
    public static BleSharingServer server;
    public static LocationTracker tracker;
    public static ShareCallbacks sink;
    public static boolean sharing;
    /** Set while sharing waits for Bluetooth to come back to be rebuilt. */
    public static boolean rebuildPending;

    private SharingManager() {
    }

    /**
     * Every start of sharing comes here: it starts only while the licence allows it; otherwise the
     * purchase guide opens.
     */
    public static boolean requestStart(Context context, ShareCallbacks sink) {
        if (!new LicenseManager(context).allowsSharing()) {
            Intent intent = new Intent(context, PurchaseGuideActivity.class);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return false;
        }
        start(context, sink);
        return true;
    }

    public static synchronized void start(Context ctx, ShareCallbacks callbacks) {
        if (sharing) {
            stop();
        }
        context = ctx.getApplicationContext();
        sink = callbacks;
        sharing = true;
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (adapter != null && adapter.isEnabled()) {
            BleSharingServer ble = new BleSharingServer(context);
            // With no screen (a boot start) the peer state still reaches the LAN server and the pusher,
            // and the health check's escalation still rebuilds the share.
            ble.peerCallback = new BleStatusHandler(callbacks, 0);
            ble.resetCallback = new StatusMessageTask(callbacks, 0);
            if (callbacks != null) {
                ble.receiverCallback = new BleStatusHandler(callbacks, 1);
                ble.statusCallback = new BleStatusHandler(callbacks, 2);
                ble.connectionErrorCallback = new BleStatusHandler(callbacks, 5);
                ble.notifyCallback = new BleStatusHandler(callbacks, 6);
                ble.subscribedCallback = new StatusMessageTask(callbacks, 1);
                ble.stopCallback = new StatusMessageTask(callbacks, 2);
                ble.staleCallback = new StatusMessageTask(callbacks, 3);
                if (callbacks instanceof MainActivity) {
                    // The server's own log lines go to the main screen's event log.
                    ble.logCallback = new ActivityResultHandler((MainActivity) callbacks, 2);
                }
            }
            if (ble.start()) {
                server = ble;
            } else if (callbacks != null) {
                callbacks.showError("BLE 共享未能启动：" + ble.getAdvError() + " · 以纯网络模式共享");
            }
        } else {
            reportStatus(callbacks, "蓝牙未开启 · 以纯网络模式共享");
        }
        tracker = new LocationTracker(context, server);
        if (callbacks != null) {
            tracker.setOnFrame(new BleStatusHandler(callbacks, 4));
        }
        tracker.start();
        NetShareServer net = NetShareServer.instance;
        if (net != null) {
            net.broadcastSharing(true);
        }
    }

    public static synchronized void stop() {
        sharing = false;
        BleSharingServer ble = server;
        server = null;
        if (ble != null) {
            ble.stop();
        }
        LocationTracker locationTracker = tracker;
        tracker = null;
        if (locationTracker != null) {
            locationTracker.stop();
        }
        NetShareServer net = NetShareServer.instance;
        if (net != null) {
            net.broadcastSharing(false);
        }
    }

    public static void reportStatus(ShareCallbacks callbacks, String text) {
        if (callbacks != null) {
            callbacks.showStatus(text);
        }
    }

    /** True while a LAN client is connected. */
    public static boolean hasActiveClients() {
        NetShareServer net = NetShareServer.instance;
        return net != null && !net.clients.isEmpty();
    }
}
