/*
 * Deferred MainActivity action. Kind 0 only builds a new SharerApi bound to the activity. Any
 * other kind starts sharing at once when Bluetooth is on. Otherwise it tries the system enable
 * request through bluetoothEnableLauncher, then the Bluetooth settings screen, then general
 * settings. Each step is tried only if the one before it threw, and a status text tells the user
 * what to do next.
 */
package app.toolbox.install;

import android.content.Intent;

import com.seldanex.provider.MainActivity;

import app.crypto.SharerApi;
import app.gallarel.net.NetShareUtils;
import app.result.Failure;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class BluetoothEnableTask implements Function0 {

    public final int kind;
    public final MainActivity host;

    public BluetoothEnableTask(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.host = mainActivity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return new SharerApi(host);
            default:
                if (!host.isBluetoothEnabled()) {
                    // The status is set before launching, so it remains visible whether or not the
                    // launch succeeds.
                    host.setStatus("\u6b63\u5728\u8bf7\u6c42\u5f00\u542f\u84dd\u7259\u2026");
                    Object requested;
                    try {
                        host.bluetoothEnableLauncher.launch(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"));
                        requested = Boolean.TRUE;
                    } catch (Throwable e) {
                        requested = NetShareUtils.toFailure(e);
                    }
                    // If the request cannot be shown, fall back to Bluetooth settings, then to general settings
                    if (!(Boolean) (requested instanceof Failure ? Boolean.FALSE : requested)) {
                        Object bluetoothSettings;
                        try {
                            host.startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"));
                            bluetoothSettings = Boolean.TRUE;
                        } catch (Throwable e) {
                            bluetoothSettings = NetShareUtils.toFailure(e);
                        }
                        // Opening either settings screen gives the same instruction text; only
                        // when all three attempts throw is the distinct manual-enable text shown.
                        String status;
                        if (!(Boolean) (bluetoothSettings instanceof Failure ? Boolean.FALSE : bluetoothSettings)) {
                            Object settings;
                            try {
                                host.startActivity(new Intent("android.settings.SETTINGS"));
                                settings = Boolean.TRUE;
                            } catch (Throwable e) {
                                settings = NetShareUtils.toFailure(e);
                            }
                            if (!(Boolean) (settings instanceof Failure ? Boolean.FALSE : settings)) {
                                status = "\u65e0\u6cd5\u81ea\u52a8\u5f00\u542f\u84dd\u7259\uff0c\u8bf7\u624b\u52a8\u5f00\u542f\u540e\u70b9\u300c\u5f00\u59cb\u5171\u4eab\u300d";
                            } else {
                                status = "\u8bf7\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u5f00\u542f\u84dd\u7259\uff0c\u8fd4\u56de\u540e\u70b9\u300c\u5f00\u59cb\u5171\u4eab\u300d";
                            }
                        } else {
                            status = "\u8bf7\u5728\u7cfb\u7edf\u8bbe\u7f6e\u4e2d\u5f00\u542f\u84dd\u7259\uff0c\u8fd4\u56de\u540e\u70b9\u300c\u5f00\u59cb\u5171\u4eab\u300d";
                        }
                        host.setStatus(status);
                    }
                } else {
                    // Bluetooth already on: sharing starts with no status change.
                    host.startSharing();
                }
                return Unit.INSTANCE;
        }
    }
}
