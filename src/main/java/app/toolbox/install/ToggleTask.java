/*
 * Runs on a worker thread: it opens an ADB connection to the target device, asks
 * AdbHelper.setPermission to grant or revoke one permission of the package, and posts the outcome
 * to the activity's main thread. A null error counts as success and shows the permission's label.
 * Any other result puts the switch back under the shared toggling flag and shows the error. An
 * exception from connecting or from the call goes to ErrorReportAction instead.
 */
package app.toolbox.install;

import android.widget.Switch;

import com.seldanex.provider.OperatorToolboxActivity;

import adb.AdbConnection;
import adb.AdbDevice;
import adb.AdbHelper;
import adb.PermState;
import kotlin.Unit;
import kotlin.jvm.internal.Ref;

/** Background: grants or revokes one permission of a car app; a refusal puts the switch back. */
public final class ToggleTask implements Runnable {
    public final AdbDevice target;
    public final String packageName;
    public final PermState permission;
    public final boolean grant;
    public final OperatorToolboxActivity activity;
    public final Ref.BooleanRef toggling;
    public final Switch toggle;

    public ToggleTask(AdbDevice target, String packageName, PermState permission, boolean grant, OperatorToolboxActivity activity, Ref.BooleanRef toggling, Switch toggle) {
        this.target = target;
        this.packageName = packageName;
        this.permission = permission;
        this.grant = grant;
        this.activity = activity;
        this.toggling = toggling;
        this.toggle = toggle;
    }

    @Override
    public void run() {
        // try-with-resources closes the connection as soon as the call returns, even though the
        // result is handled later on the main thread.
        try (AdbConnection connection = new AdbConnection(target.host, target.port)) {
            String error = AdbHelper.setPermission(connection, packageName, permission, grant);
            activity.runOnMain(() -> {
                if (error == null) {
                    activity.showMessage((grant ? "已授予 " : "已撤销 ") + permission.label);
                } else {
                    // The flag is true only while setChecked runs, so code that reads it can tell
                    // this change was made by code and not by a tap.
                    toggling.element = true;
                    // !grant restores the state from before the tap: a failed grant unchecks the
                    // switch and a failed revoke checks it again.
                    toggle.setChecked(!grant);
                    toggling.element = false;
                    activity.showMessage("设置失败：" + error);
                }
                return Unit.INSTANCE;
            });
        } catch (Exception e) {
            activity.runOnMain(new ErrorReportAction(activity, e));
        }
    }
}
