/*
 * Handles clicks for one car app. In kind 0 the menu index picks launch (0) or permission reading
 * (1), and any other index opens an uninstall confirmation; any non-zero kind runs the uninstall.
 * Each action needs a connected car in NetShareUtils.sharedState and runs its ADB work on the
 * activity's executor.
 */
package app.toolbox.install;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.seldanex.provider.OperatorToolboxActivity;

import adb.AdbDevice;
import adb.CarAppInfo;
import app.dialogs.AdbDialogTask;
import app.gallarel.net.NetShareUtils;
import app.tasks.StepTask;
import app.tasks.StringFormatter;
import app.uninstall.UninstallTask;

/** 车机应用操作菜单点击与卸载确认。*/
public final class CarAppMenuListener implements DialogInterface.OnClickListener {
    public final int kind; // 0 = 应用操作菜单，1 = 确认卸载
    public final OperatorToolboxActivity activity;
    public final CarAppInfo item;

    public CarAppMenuListener(OperatorToolboxActivity activity, CarAppInfo item, int kind) {
        this.activity = activity;
        this.item = item;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
            case 0: {
                OperatorToolboxActivity a = activity;
                CarAppInfo item = this.item;
                if (which == 0) {
                    String pkg = item.pkg;
                    AdbDevice dev = NetShareUtils.sharedState;
                    // The break leaves the switch, so nothing is queued while no car is connected.
                    if (dev == null) { a.showMessage("请先连接车机"); break; }
                    // StepTask kind 6 launches pkg on dev through the launcher category and
                    // reports the outcome back to a.
                    a.executor.execute(new StepTask(dev, pkg, a, 6));
                } else if (which == 1) { // 读取权限
                    String pkg = item.pkg;
                    AdbDevice dev = NetShareUtils.sharedState;
                    if (dev == null) { a.showMessage("请先连接车机"); break; }
                    // Not cancelable; the dialog goes to the task below together with the device
                    // and package.
                    AlertDialog progressDialog = new AlertDialog.Builder(a)
                            .setTitle("读取权限…")
                            .setMessage("正在读取 " + pkg + " 的权限状态")
                            .setCancelable(false).show();
                    a.executor.execute(new AdbDialogTask(dev, pkg, a, progressDialog, 2));
                } else { // 卸载：先确认
                    new AlertDialog.Builder(a).setTitle("确认卸载")
                            .setMessage("从车机卸载 " + item.label + "（" + item.pkg + "）？")
                            .setPositiveButton("卸载", new CarAppMenuListener(a, item, 1))
                            .setNegativeButton("取消", null).show();
                }
                break;
            }
            default: {
                OperatorToolboxActivity a = activity;
                CarAppInfo item = this.item;
                // Built before the device check; for pkg com.example.app this gives "pm uninstall
                // --user 0 com.example.app".
                String command = StringFormatter.concat("pm uninstall --user 0 ", item.pkg);
                AdbDevice dev = NetShareUtils.sharedState;
                if (dev == null) { a.showMessage("请先连接车机"); break; }
                a.executor.execute(new UninstallTask(dev, command, a, item));
                break;
            }
        }
    }
}
