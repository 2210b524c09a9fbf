/*
 * Runs one of three UI updates on the activity, picked by the mode that each constructor sets.
 * Mode 1 starts a launch task from an InstallSource and a value held in a reference. Mode 2 shows
 * a long toast whose text depends on a boolean flag. Mode 0 reports the outcome for an address,
 * choosing between a dialog, an error message and a fallback hint from the captured holders.
 */
package app.toolbox.install;

import android.app.AlertDialog;
import android.widget.Toast;

import com.seldanex.provider.OperatorToolboxActivity;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref.BooleanRef;
import kotlin.jvm.internal.Ref.ObjectRef;
import app.tasks.StringFormatter;
import kotlin.text.StringsKt;

import java.util.List;

public final class StatusUpdateAction implements Function0 {

    public final OperatorToolboxActivity activity;
    /**
     * In mode 0 this holds an address rather than a package name; null there selects the error or
     * fallback branch.
     */
    public final String packageName;
    /**
     * first and second hold different types per mode. The casts below rely on the matching
     * constructor.
     */
    public final Object first;
    public final Object second;
    /**
     * Set only by the constructors: 0 by the address one, 1 by the InstallSource one, 2 by the
     * BooleanRef one.
     */
    public final int mode;

    @Override
    public final Object invoke() {
        // Any mode other than 1 or 2 falls through to the mode-0 handling after the switch.
        switch (this.mode) {
            case 1: {
                InstallSource installSource = (InstallSource) first;
                // The holder's element is read when invoke runs, not at construction, so a value
                // stored into it later is the one passed.
                activity.launchTask(packageName, installSource.packageName, installSource.getSourceKey(), (String) ((ObjectRef) second).element);
                return Unit.INSTANCE;
            }
            case 2: {
                // When the flag is false, the error string is trimmed and cut to 200 characters
                // after a fixed prefix.
                Toast.makeText(activity, ((BooleanRef) second).element ? "\u5df2\u5728\u8f66\u673a\u542f\u52a8 " + packageName : "\u542f\u52a8\u5931\u8d25\uff1a".concat(StringsKt.take(StringsKt.trim((String) ((ObjectRef) first).element).toString(), 200)), Toast.LENGTH_LONG).show();
                return Unit.INSTANCE;
            }
        }
        String address = packageName;
        OperatorToolboxActivity operatorToolboxActivity = activity;
        // A non-null address takes priority, and the two holders are not read in that case.
        if (address != null) {
            operatorToolboxActivity.statusText.setText("\u8f66\u673a\u65e0\u7ebf ADB \u5df2\u5f00\u542f\uff08" + address + "\uff09");
            new AlertDialog.Builder(operatorToolboxActivity)
                    .setTitle("\u8f66\u673a\u65e0\u7ebf ADB \u5df2\u5f00\u542f")
                    .setMessage("\u8f66\u673a " + address + " \u5df2\u53ef\u65e0\u7ebf\u8fde\u63a5\u3002\n\n\u2460 \u62d4\u6389 USB / OTG \u7ebf\n\u2461 \u70b9\u300c\u67e5\u627e\u8bbe\u5907\u300d\u5373\u53ef\u8fde\u63a5")
                    .setPositiveButton("\u597d\u7684", new OkClickListener())
                    .show();
            return Unit.INSTANCE;
        }
        ObjectRef errorState = (ObjectRef) first;
        Object detail = errorState.element;
        // Without an address, a non-null error text goes to both the status line and showMessage;
        // the address list is read only when that text is null.
        if (detail != null) {
            operatorToolboxActivity.statusText.setText((CharSequence) detail);
            operatorToolboxActivity.showMessage((String) errorState.element);
        } else {
            ObjectRef addressState = (ObjectRef) second;
            // An empty list adds no suffix; otherwise the entries are joined with a fixed
            // separator inside fixed text, for example ["a","b"] gives prefix, "a", separator,
            // "b", closing text, and the -1 limit means nothing is truncated.
            String suffix = ((List) addressState.element).isEmpty() ? ""
                    : StringFormatter.concat("\uff08\u8f66\u673a IP\uff1a",
                    CollectionsKt.joinToString((Iterable) addressState.element, "\u3001", "", "", -1, "...", null), "\uff09");
            operatorToolboxActivity.statusText.setText("\u5f00\u542f\u6307\u4ee4\u5df2\u53d1\u9001\uff0c\u4f46\u672a\u80fd\u81ea\u52a8\u9a8c\u8bc1"
                    + suffix
                    + "\u3002\u8bf7\u62d4\u7ebf\u540e\u70b9\u300c\u67e5\u627e\u8bbe\u5907\u300d\u8bd5\u8bd5\u3002");
            operatorToolboxActivity.showMessage("\u6307\u4ee4\u5df2\u53d1\u9001\uff0c\u8bf7\u62d4\u7ebf\u540e\u91cd\u65b0\u67e5\u627e");
        }
        return Unit.INSTANCE;
    }

    /**
     * Mode 2 stores probeState in second and deviceState in first, the reverse of the parameter
     * order.
     */
    public StatusUpdateAction(BooleanRef probeState, String packageName, ObjectRef deviceState, OperatorToolboxActivity operatorToolboxActivity) {
        this.mode = 2;
        this.second = probeState;
        this.packageName = packageName;
        this.first = deviceState;
        this.activity = operatorToolboxActivity;
    }

    public StatusUpdateAction(String address, OperatorToolboxActivity operatorToolboxActivity, ObjectRef errorState, ObjectRef addressState) {
        this.mode = 0;
        this.packageName = address;
        this.activity = operatorToolboxActivity;
        this.first = errorState;
        this.second = addressState;
    }

    public StatusUpdateAction(OperatorToolboxActivity operatorToolboxActivity, String packageName, InstallSource installSource, ObjectRef valueHolder) {
        this.mode = 1;
        this.activity = operatorToolboxActivity;
        this.packageName = packageName;
        this.first = installSource;
        this.second = valueHolder;
    }
}
