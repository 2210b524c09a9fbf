/*
 * On a worker thread it opens an ADB connection to the target, runs the given shell command with a
 * 30-second limit, and posts a ToastAction with the result to the main thread. Exceptions go to
 * ErrorReportAction instead.
 */
package app.uninstall;

import com.seldanex.provider.OperatorToolboxActivity;

import adb.AdbConnection;
import adb.AdbDevice;
import adb.CarAppInfo;
import app.toolbox.install.ErrorReportAction;
import app.toolbox.install.ToastAction;

/** Background: runs the uninstall command for a car app and reports its output. */
public final class UninstallTask implements Runnable {
    public final AdbDevice target;
    public final String command;
    public final OperatorToolboxActivity activity;
    public final CarAppInfo item;

    public UninstallTask(AdbDevice target, String command, OperatorToolboxActivity activity, CarAppInfo item) {
        this.target = target;
        this.command = command;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        try (AdbConnection connection = new AdbConnection(target.host, target.port)) {
            String output = connection.shell(command, 30000);
            // Output containing "Success" is passed on as an empty string, and any other output is
            // trimmed and passed on. For example, "Failure [X]\n" becomes "Failure [X]".
            activity.runOnMain(new ToastAction(activity, output.contains("Success") ? "" : output.trim(), item));
        } catch (Exception e) {
            activity.runOnMain(new ErrorReportAction(activity, e));
        }
    }
}
