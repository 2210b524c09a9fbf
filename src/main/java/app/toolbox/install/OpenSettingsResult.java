/*
 * Reports on the main thread, through showMessage, how ToolboxTask's attempts to open a settings
 * screen ended. probe and detail are the holders the worker filled: true shows a success text,
 * false shows a failure text ending with the last command output kept in detail. Mode 0 words the
 * message for the about-device screen, and any other mode for system settings.
 */
package app.toolbox.install;

import com.seldanex.provider.OperatorToolboxActivity;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.ObjectRef;
import kotlin.Unit;

public final class OpenSettingsResult implements Function0 {
    public final int mode;
    public final OperatorToolboxActivity activity;
    public final BooleanRef probe;
    public final ObjectRef detail;

    public OpenSettingsResult(OperatorToolboxActivity activity, BooleanRef probe, ObjectRef detail, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.probe = probe;
        this.detail = detail;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                String message = this.probe.element ? "已打开关于车机" : "打开关于车机失败：" + this.detail.element;
                this.activity.showMessage(message);
                return Unit.INSTANCE;
            default:
                String message2 = this.probe.element ? "已打开系统设置" : "打开系统设置失败：" + this.detail.element;
                this.activity.showMessage(message2);
                return Unit.INSTANCE;
        }
    }
}
