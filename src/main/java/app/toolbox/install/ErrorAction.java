/*
 * Turns a failure caught on a worker thread into feedback on an OperatorToolboxActivity, and the
 * mode given at construction picks which part of the screen reacts. Each branch builds a readable
 * message from the throwable, using its simple class name when the message is null, and writes it
 * into one of the activity's view fields. ToolboxTask hands instances to runOnMain with mode 1
 * after a failed package listing and mode 2 after a failed cleanup. If a needed view field is
 * still null, invoke throws Kotlin's uninitialized-property exception rather than skipping the
 * update.
 */
package app.toolbox.install;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.seldanex.provider.OperatorToolboxActivity;

import java.util.Locale;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlin.Unit;

public final class ErrorAction implements Function0 {
    /**
     * Picks the branch in invoke: 0 is a failed catalog fetch, 1 a failed app-list read, 2 a
     * failed cleanup, and any other value an install failure.
     */
    public final int mode;
    public final OperatorToolboxActivity activity;
    public final Throwable error;

    public ErrorAction(OperatorToolboxActivity activity, Throwable error, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.error = error;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                OperatorToolboxActivity operatorToolboxActivity = this.activity;
                // The flag is cleared before the null check, so loading is reset even when
                // catalogStatus is uninitialized and the branch then throws.
                operatorToolboxActivity.catalogLoading = false;
                TextView textView = operatorToolboxActivity.catalogStatus;
                if (textView != null) {
                    Throwable throwable = this.error;
                    String message = throwable.getMessage();
                    if (message == null) {
                        message = throwable.getClass().getSimpleName();
                    }
                    // The text ends with a tap-to-retry hint; for example, an exception with
                    // message "timeout" shows the prefix, then "timeout", then the hint.
                    textView.setText("获取软件列表失败：" + message + "（点此重试）");
                    return Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("catalogStatus");
                throw null;
            case 1:
                OperatorToolboxActivity operatorToolboxActivity2 = this.activity;
                TextView textView2 = operatorToolboxActivity2.appListStatus;
                if (textView2 != null) {
                    Throwable throwable2 = this.error;
                    String message2 = throwable2.getMessage();
                    if (message2 == null) {
                        message2 = throwable2.getClass().getSimpleName();
                    }
                    textView2.setText("读取失败：".concat(message2));
                    // After a failed read, listAppsButton is enabled again and its label is
                    // restored; the field is read once as a View and once as a TextView, and each
                    // read is null-checked on its own.
                    View view = operatorToolboxActivity2.listAppsButton;
                    if (view != null) {
                        view.setEnabled(true);
                        TextView textView3 = operatorToolboxActivity2.listAppsButton;
                        if (textView3 != null) {
                            textView3.setText("车机应用列表");
                            return Unit.INSTANCE;
                        }
                        Intrinsics.throwUninitializedPropertyAccessException("listAppsButton");
                        throw null;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("listAppsButton");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("appListStatus");
                throw null;
            case 2:
                Throwable throwable3 = this.error;
                String message3 = throwable3.getMessage();
                if (message3 == null) {
                    message3 = throwable3.getClass().getSimpleName();
                }
                String toastText = "清理失败：".concat(message3);
                OperatorToolboxActivity operatorToolboxActivity3 = this.activity;
                // A cleanup failure is shown twice, as a long toast and in installStatusText; the
                // message is derived again from the same throwable, so both show the same text.
                Toast.makeText(operatorToolboxActivity3, toastText, Toast.LENGTH_LONG).show();
                TextView textView4 = operatorToolboxActivity3.installStatusText;
                if (textView4 != null) {
                    String message4 = throwable3.getMessage();
                    if (message4 == null) {
                        message4 = throwable3.getClass().getSimpleName();
                    }
                    textView4.setText("清理失败：".concat(message4));
                    return Unit.INSTANCE;
                }
                Intrinsics.throwUninitializedPropertyAccessException("installStatusText");
                throw null;
            default:
                // Any mode other than 0 to 2 is treated as an install failure: the push progress
                // panel is hidden, the message is classified, and the result goes to statusText
                // and an error dialog.
                OperatorToolboxActivity operatorToolboxActivity4 = this.activity;
                View view2 = operatorToolboxActivity4.pushProgressPanel;
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                    Throwable throwable4 = this.error;
                    String message5 = throwable4.getMessage();
                    // Unlike the other branches, the message is trimmed, and a blank result such
                    // as "  " also falls back to the class name, not only null.
                    String detail = message5 != null ? StringsKt.trim(message5).toString() : null;
                    if (detail == null) {
                        detail = "";
                    }
                    if (StringsKt.isBlank(detail)) {
                        detail = throwable4.getClass().getSimpleName();
                    }
                    // Lower-casing with Locale.ROOT makes the keyword checks below independent of
                    // letter case and device locale; for example, "Connection Reset by peer"
                    // matches "connection reset".
                    String lowerCase = detail.toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                    // Network keywords are checked first: any of these substrings puts a
                    // download-interrupted hint in front, followed by a newline and the original
                    // detail.
                    if (!StringsKt.contains(lowerCase, "unexpected end of stream", false) && !StringsKt.contains(lowerCase, "connection reset", false) && !StringsKt.contains(lowerCase, "connection abort", false) && !StringsKt.contains(lowerCase, "broken pipe", false) && !StringsKt.contains(lowerCase, "timeout", false) && !StringsKt.contains(lowerCase, "timed out", false)) {
                        // Storage keywords are tested only when no network keyword matched, and
                        // they add a storage-full hint in the same form.
                        if (!StringsKt.contains(lowerCase, "no space", false) && !StringsKt.contains(lowerCase, "insufficient storage", false)) {
                            if (!StringsKt.contains(lowerCase, "sha256", false)) {
                                StringsKt.contains(lowerCase, "解析包", false);
                            }
                        } else {
                            detail = "车机存储空间不足，请先清理后重试。\n原始信息：".concat(detail);
                        }
                    } else {
                        detail = "网络中断，安装包没下载完（手机或车机网络不稳）。请重试一次。\n原始信息：".concat(detail);
                    }
                    // At this point detail is either the trimmed original message or one of the
                    // hinted texts; the same string goes into statusText after an install-failed
                    // prefix and into the dialog body.
                    TextView textView5 = operatorToolboxActivity4.statusText;
                    if (textView5 != null) {
                        textView5.setText("安装失败：" + detail);
                        operatorToolboxActivity4.showErrorDialog("安装失败", detail);
                        return Unit.INSTANCE;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("statusText");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("pushProgressPanel");
                throw null;
        }
    }
}
