/*
 * Handles the broadcast that answers a USB permission request. It reads the device and the granted
 * flag from the intent and forwards both to the callback's onUsbPermission.
 */
package app.toolbox.install;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

/** The answer to the toolbox's USB permission request (kind 1), handed to the callback. */
public final class UsbPermissionReceiver extends BroadcastReceiver {
    public final int kind;
    public final ScanResultCallback callback;

    public UsbPermissionReceiver(int kind, ScanResultCallback callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored, so the callback only fires for this answer.
        if (!"com.seldanex.provider.USB_ADB_PERMISSION".equals(intent.getAction())) {
            return;
        }
        // API 33 adds the typed getParcelableExtra, while older releases need the untyped form and
        // a cast. Either way the device is null when the extra is absent.
        UsbDevice device = Build.VERSION.SDK_INT >= 33
                ? intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class)
                : (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        // The granted flag defaults to false when the extra is missing.
        callback.onUsbPermission(device, intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
    }
}
