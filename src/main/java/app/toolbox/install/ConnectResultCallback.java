/*
 * Runs one of four UI reactions on the toolbox activity when invoked, chosen by kind, and always
 * returns Unit.INSTANCE. Kind 0 reports the result of connecting to an ADB device, kind 1 reports
 * a failure to read permissions, kind 2 reports a failed fetch of an install source, and any other
 * kind reports an authorization that did not complete. The fields first and second carry that
 * reaction's payload, and each branch casts them to the types it expects. Before writing to
 * statusText or catalogStatus, each branch checks that the view is assigned and throws if it is
 * not.
 */
package app.toolbox.install;

import android.app.AlertDialog;
import android.widget.TextView;
import android.widget.Toast;

import com.seldanex.provider.OperatorToolboxActivity;

import adb.AdbDevice;
import app.tasks.StringFormatter;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.Serializable;

public final class ConnectResultCallback implements Function0 {

    /**
     * Branch selector for invoke: 0, 1 and 2 have their own cases, and every other value falls to
     * the default authorization-incomplete branch.
     */
    public final int kind;
    public final OperatorToolboxActivity activity;
    /**
     * Untyped payloads cast per kind: kind 0 expects two AdbDevice values, kind 1 an AlertDialog
     * and an Exception, kind 2 an InstallSource and a String reason, and any other kind an
     * AdbDevice and a Throwable.
     */
    public final Object first;
    public final Object second;

    /**
     * Both constructors fill the same four fields; they differ only in parameter order, and this
     * one takes second as a Serializable.
     */
    public ConnectResultCallback(OperatorToolboxActivity activity, Object first, Serializable second, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    public ConnectResultCallback(Object first, OperatorToolboxActivity activity, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.activity = activity;
        this.second = second;
    }

    @Override // kotlin.jvm.functions.Function0
    public Object invoke() {
        switch (kind) {
            case 0:
                AdbDevice device = (AdbDevice) this.first;
                int duration = 0;
                // Cases follow the ordinal of the device status: 0 is connected, 1 hands the
                // second device to a ToolboxTask, 2 means the host answered but is not a head
                // unit, and 3 means the connection failed or timed out; any other ordinal throws.
                switch (device.status.ordinal()) {
                    case 0:
                        TextView statusText = activity.statusText;
                        // A null view means the activity has not assigned statusText yet, so this
                        // throws the same uninitialized-property error that Kotlin lateinit access
                        // raises.
                        if (statusText == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("statusText");
                            throw null;
                        }
                        String model = device.model;
                        statusText.setText("已连接 " + device.host + (!StringsKt.isBlank(model) ? StringFormatter.concat("（", model, "）") : ""));
                        // duration is 0, the short toast duration. The authorization branch uses 1, the
                        // long one.
                        Toast.makeText(activity, "已连接 " + device.host, duration).show();
                        // The remembered address comes from second, not from the first device, and
                        // it is stored before onConnected runs.
                        activity.rememberAddress(((AdbDevice) this.second).getAddress());
                        activity.onConnected();
                        break;
                    case 1:
                        // This case leaves the UI unchanged here; the follow-up work runs on the
                        // activity's executor.
                        activity.executor.execute(new ToolboxTask(activity, (AdbDevice) this.second));
                        break;
                    case 2:
                        TextView statusText2 = activity.statusText;
                        if (statusText2 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("statusText");
                            throw null;
                        }
                        statusText2.setText(device.host + " 已响应但不是车机");
                        break;
                    case 3:
                        TextView statusText3 = activity.statusText;
                        if (statusText3 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("statusText");
                            throw null;
                        }
                        statusText3.setText(device.host + " 连接失败（超时/已离线）");
                        break;
                    default:
                        throw new kotlin.NoWhenBranchMatchedException();
                }

                return Unit.INSTANCE;
            case 1:
                ((AlertDialog) this.first).dismiss();
                String message = ((Exception) this.second).getMessage();
                // When the exception has no message, its simple class name is used instead, e.g.
                // "读取权限失败：IOException".
                activity.showError("读取权限失败：" + (message != null ? message : ((Exception) this.second).getClass().getSimpleName()));

                return Unit.INSTANCE;
            case 2:
                Object item = this.first;
                TextView catalogStatus = activity.catalogStatus;
                if (catalogStatus == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("catalogStatus");
                    throw null;
                }

                String packageName = ((InstallSource) item).packageName;
                String reason = (String) this.second;
                // The catalog line names the source package, while the error passed to showError
                // carries only the reason.
                catalogStatus.setText("「" + packageName + "」取件失败：" + reason);
                activity.showError("取件失败：" + reason);

                return Unit.INSTANCE;
            default:
                OperatorToolboxActivity srcActivity = activity;
                TextView statusText = srcActivity.statusText;
                if (statusText != null) {
                    Object host = ((AdbDevice) this.first).host;
                    Throwable error = (Throwable) this.second;
                    String errorMessage = error.getMessage();
                    // This uses the same message-or-class-name fallback; the status text includes
                    // the host, while the toast omits it and stays up for the long duration.
                    statusText.setText(host + " 授权未完成：" + (errorMessage != null ? errorMessage : error.getClass().getSimpleName()));
                    String errorMessage2 = error.getMessage();
                    Toast.makeText(srcActivity, "授权未完成：" + (errorMessage2 != null ? errorMessage2 : error.getClass().getSimpleName()), Toast.LENGTH_LONG).show();
                    return Unit.INSTANCE;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("statusText");
                    throw null;
                }
        }
    }
}
