/*
 * Builds the text shown after an attempt to open a settings screen and hands it to the activity's
 * showMessage, returning Unit so it serves as a Kotlin no-argument callback.
 */
package app.toolbox.install;

import com.seldanex.provider.OperatorToolboxActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class AccessibilitySettingsAction implements Function0 {

    public final OperatorToolboxActivity activity;
    public final boolean enabled;
    public final String errorMessage;

    @Override
    public final Object invoke() {
        OperatorToolboxActivity operatorToolboxActivity = activity;
        // When enabled is false, the error text is trimmed and cut to at most 160 characters after
        // a fixed prefix, so a 300-character error shows only its first 160.
        String message = enabled ? "\u5df2\u6253\u5f00\u65e0\u969c\u788d\u8bbe\u7f6e" : "\u6253\u5f00\u5931\u8d25\uff1a".concat(StringsKt.take(StringsKt.trim(errorMessage).toString(), 160));
        operatorToolboxActivity.showMessage(message);
        return Unit.INSTANCE;
    }

    public AccessibilitySettingsAction(OperatorToolboxActivity operatorToolboxActivity, boolean enabled, String errorMessage) {
        this.activity = operatorToolboxActivity;
        this.enabled = enabled;
        this.errorMessage = errorMessage;
    }
}
