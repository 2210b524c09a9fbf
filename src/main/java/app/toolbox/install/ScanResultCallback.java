/*
 * Main-thread handlers for the toolbox's LAN scan outcome and the USB permission answer. Both scan
 * outcomes first re-enable the scan button and reset its text. Each found device becomes a
 * clickable row appended to scanResultList. A granted permission queues DispatchTask kind 8, which
 * opens wireless ADB over the USB channel.
 */
package app.toolbox.install;

import android.hardware.usb.UsbDevice;
import android.widget.TextView;

import com.seldanex.provider.OperatorToolboxActivity;

import java.util.List;

import adb.AdbDevice;
import adb.ConnectionState;
import app.license.ui.ActionClickListener;
import app.tasks.DispatchTask;

/** Main thread: the LAN scan's outcome (one row per found car) and the USB permission answer. */
public final class ScanResultCallback {
    public final OperatorToolboxActivity activity;

    public ScanResultCallback(OperatorToolboxActivity activity) {
        this.activity = activity;
    }

    public void onNoDeviceFound(String message) {
        restoreScanButton();
        activity.statusText.setText(message);
    }

    public void onDevicesFound(List<AdbDevice> devices) {
        restoreScanButton();
        // For example, two devices give "发现 2 台…".
        activity.statusText.setText("发现 " + devices.size() + " 台开启网络 ADB 的设备，点击连接：");
        for (AdbDevice device : devices) {
            TextView row = new TextView(activity);
            // An empty model adds nothing; otherwise two spaces separate it from the address.
            String model = device.model.isEmpty() ? "" : "  " + device.model;
            // Any status other than AUTH_REQUIRED is labelled as authorized.
            row.setText(device.getAddress() + model + (device.status == ConnectionState.AUTH_REQUIRED ? "  （需授权）" : "  （已授权）"));
            row.setTextColor(-1643017);
            // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the size is 15sp.
            row.setTextSize(2, 15.0f);
            row.setBackgroundColor(-14668734);
            row.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10));
            row.setOnClickListener(new ActionClickListener(activity, device, 2));
            activity.scanResultList.addView(row);
        }
    }

    public void onUsbPermission(UsbDevice device, boolean granted) {
        // A denied permission and a null device both take the else branch.
        if (granted && device != null) {
            activity.statusText.setText("正在通过 USB 通道给车机开无线 ADB…");
            activity.executor.execute(new DispatchTask(activity, 8, device));
        } else {
            activity.statusText.setText("未获得 USB 设备访问权限");
            activity.showStatus("未获得 USB 设备访问权限");
        }
    }

    private void restoreScanButton() {
        activity.scanButton.setEnabled(true);
        activity.scanButton.setText("查找设备");
    }
}
