/*
 * Keeps SharingManager's static sharing state in line with Bluetooth adapter broadcasts. STATE_OFF
 * (10) and STATE_TURNING_OFF (13) take the off path. STATE_ON (12) may post a DelayedTask to the
 * main looper after 2000 ms. Other states and actions are ignored. rebuildPending carries the need
 * for a rebuild from an off event to the next on event.
 */
package app.toolbox.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;
import task.DelayedTask;

public final class BluetoothStateReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "android.bluetooth.adapter.action.STATE_CHANGED")) {
            // A missing extra yields Integer.MIN_VALUE, which matches no handled state and
            // returns.
            int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
            if (state != 10) {
                if (state != 12) {
                    if (state != 13) {
                        return;
                    }
                } else if (SharingManager.sharing && SharingManager.server == null) {
                    SharingManager.rebuildPending = false;
                    new Handler(Looper.getMainLooper()).postDelayed(new DelayedTask(3), 2000);
                    return;
                } else if (!SharingManager.rebuildPending) {
                    return;
                } else {
                    // Clearing the flag before posting means one on event schedules at most one
                    // rebuild.
                    SharingManager.rebuildPending = false;
                    Log.w("GallaRelShare", "\u84dd\u7259\u5df2\u6062\u590d\uff1a2s \u540e\u81ea\u52a8\u91cd\u5efa\u5171\u4eab");
                    new Handler(Looper.getMainLooper()).postDelayed(new DelayedTask(4), 2000);
                    return;
                }
            }
            // Off while not sharing leaves rebuildPending unchanged.
            if (!SharingManager.sharing) {
                return;
            }
            // With no server, sharing continues over the network. Setting rebuildPending makes the next
            // on event rebuild.
            if (SharingManager.server == null) {
                SharingManager.rebuildPending = true;
                ShareCallbacks sink = SharingManager.sink;
                if (sink != null) {
                    sink.showStatus("\u84dd\u7259\u5df2\u5173\u95ed \u00b7 \u7eaf\u7f51\u7edc\u5171\u4eab\u7ee7\u7eed");
                    return;
                }
                return;
            }
            // With a server, sharing is stopped, and rebuildPending marks it for rebuild once Bluetooth
            // returns.
            SharingManager.rebuildPending = true;
            Log.w("GallaRelShare", "\u84dd\u7259\u5df2\u5173\u95ed\uff1a\u5171\u4eab\u6302\u8d77\uff0c\u5f85\u84dd\u7259\u6062\u590d\u540e\u81ea\u52a8\u91cd\u5efa");
            ShareCallbacks sink = SharingManager.sink;
            if (sink != null) {
                sink.showStatus("\u84dd\u7259\u5df2\u5173\u95ed \u00b7 \u5171\u4eab\u5df2\u6682\u505c\uff0c\u6062\u590d\u84dd\u7259\u540e\u81ea\u52a8\u91cd\u5efa\u2026");
            }
            // rebuildPending and the status are set before stop() is called.
            SharingManager.stop();
        }
    }
}
