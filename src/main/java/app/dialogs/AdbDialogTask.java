package app.dialogs;

import android.app.AlertDialog;

import com.seldanex.provider.OperatorToolboxActivity;

import adb.AdbConnection;
import adb.AdbDevice;
import adb.AdbHelper;
import app.toolbox.install.ConnectResultCallback;
import app.toolbox.install.PermissionListDialogAction;

/** Background (kind 2): reads a car app's permissions for the permission dialog. */
public final class AdbDialogTask implements Runnable {
    public final AdbDevice device;
    public final String packageName;
    public final OperatorToolboxActivity activity;
    public final AlertDialog progress;
    public final int kind;

    public AdbDialogTask(AdbDevice device, String packageName, OperatorToolboxActivity activity, AlertDialog progress, int kind) {
        this.device = device;
        this.packageName = packageName;
        this.activity = activity;
        this.progress = progress;
        this.kind = kind;
    }

    @Override
    public void run() {
        try (AdbConnection connection = new AdbConnection(device.host, device.port)) {
            activity.runOnMain(new PermissionListDialogAction(progress, activity, device, packageName, AdbHelper.listPermissions(connection, packageName)));
        } catch (Exception e) {
            activity.runOnMain(new ConnectResultCallback(progress, activity, e, 1));
        }
    }
}
