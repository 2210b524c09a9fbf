package com.seldanex.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.toolbox.install.SharingManager;

/**
 * Deferred work of the location service. Kind 13 runs 3 s after a boot start: sharing starts again
 * when auto start is enabled and armed (and the licence allows it), else the service stops.
 */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 13:
                LocationSharingService service = (LocationSharingService) this.target;
                SharedPreferences prefs = service.getSharedPreferences("gallarel_background", Context.MODE_PRIVATE);
                if (prefs.getBoolean("auto_share_enabled", false) && prefs.getBoolean("autostart_armed", false)) {
                    Log.w("GallaRelBLE", "[server] boot: 自动启动共享");
                    if (SharingManager.requestStart(service, SharingManager.sink)) {
                        return;
                    }
                }
                service.stopSelf();
                return;
            default:
                return;
        }
    }
}
