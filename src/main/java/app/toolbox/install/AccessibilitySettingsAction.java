package app.toolbox.install;

import com.seldanex.provider.OperatorToolboxActivity;

import app.callback.Action;
import app.result.UnitResult;
import app.text.StringUtils;

/**
 * Reports whether opening the accessibility settings worked.
 */
public final class AccessibilitySettingsAction implements Action {

    public final OperatorToolboxActivity activity;
    public final boolean enabled;
    public final String errorMessage;

    @Override
    public final Object action() {
        boolean z = OperatorToolboxActivity.debugEnabled;
        OperatorToolboxActivity operatorToolboxActivity = activity;
        // The error text is normalized first and then cut to 160 characters, so a long message
        // stays short in the notice.
        String str = enabled ? "\u5df2\u6253\u5f00\u65e0\u969c\u788d\u8bbe\u7f6e" : "\u6253\u5f00\u5931\u8d25\uff1a".concat(StringUtils.truncate(StringUtils.normalize(errorMessage).toString(), 160));
        operatorToolboxActivity.showMessage(str);
        return UnitResult.UNIT;
    }

    public AccessibilitySettingsAction(OperatorToolboxActivity operatorToolboxActivity, boolean enabled, String str) {
        this.activity = operatorToolboxActivity;
        this.enabled = enabled;
        this.errorMessage = str;
    }
}
