/*
 * Reports an exception from a device command as a short message through
 * OperatorToolboxActivity.showMessage, and the mode chooses the wording of the prefix. Each branch
 * uses the exception's message, or its simple class name when the message is null. ToolboxTask
 * posts it through runOnMain with mode 2 for accessibility settings, 1 for system settings and 0
 * for the about-device screen; any other mode reports a launch failure.
 */
package app.toolbox.install;

import com.seldanex.provider.OperatorToolboxActivity;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

public final class ExceptionAction implements Function0 {
    /**
     * 0 means about-device, 1 system settings, 2 a generic open, and any other value a launch;
     * only the prefix text differs between branches.
     */
    public final int mode;
    public final OperatorToolboxActivity activity;
    public final Exception error;

    public ExceptionAction(OperatorToolboxActivity activity, Exception error, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.error = error;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                Throwable throwable = this.error;
                String message = throwable.getMessage();
                if (message == null) {
                    message = throwable.getClass().getSimpleName();
                }
                // For example, an exception with no message yields the prefix followed by its
                // class name.
                this.activity.showMessage("打开关于车机失败：".concat(message));
                return Unit.INSTANCE;
            case 1:
                Throwable throwable2 = this.error;
                String message2 = throwable2.getMessage();
                if (message2 == null) {
                    message2 = throwable2.getClass().getSimpleName();
                }
                this.activity.showMessage("打开系统设置失败：".concat(message2));
                return Unit.INSTANCE;
            case 2:
                Throwable throwable3 = this.error;
                String message3 = throwable3.getMessage();
                if (message3 == null) {
                    message3 = throwable3.getClass().getSimpleName();
                }
                this.activity.showMessage("打开失败：".concat(message3));
                return Unit.INSTANCE;
            default:
                Throwable throwable4 = this.error;
                String message4 = throwable4.getMessage();
                if (message4 == null) {
                    message4 = throwable4.getClass().getSimpleName();
                }
                this.activity.showMessage("启动失败：".concat(message4));
                return Unit.INSTANCE;
        }
    }
}
