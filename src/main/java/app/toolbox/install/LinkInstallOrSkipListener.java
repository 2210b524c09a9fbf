/*
 * Dialog click handler with two unrelated behaviours chosen by mode; its three untyped fields are
 * cast differently in each branch. Mode 0 reads a target and a label from two EditTexts and asks
 * OperatorToolboxActivity.launchApp to start the target. Any other mode records the offered
 * version as skipped in the UpdateManager prefs and shows a toast naming it.
 */
package app.toolbox.install;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;

import com.seldanex.core.license.model.AppVersionInfo;
import com.seldanex.provider.OperatorToolboxActivity;

import kotlin.text.StringsKt;
import app.update.UpdateManager;
import app.base.ActivityHost;

public final class LinkInstallOrSkipListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final KeyEvent.Callback input;
    public final Object payload;
    public final Object extra;

    public LinkInstallOrSkipListener(KeyEvent.Callback input, Object payload, Object extra, int mode) {
        this.mode = mode;
        this.input = input;
        this.payload = payload;
        this.extra = extra;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                String target = StringsKt.trim(((EditText) this.input).getText().toString()).toString();
                String label = StringsKt.trim(((EditText) this.payload).getText().toString()).toString();
                // The field is trimmed first, so an empty or whitespace-only label falls back to a
                // generic label.
                if (label.length() == 0) {
                    label = "应用";
                }
                OperatorToolboxActivity.launchApp((OperatorToolboxActivity) this.extra, target, label, null, 12);
                return;
            default:
                ActivityHost host = (ActivityHost) this.input;
                // In this branch input must be an ActivityHost, payload the AppVersionInfo whose
                // code is stored under skipped_version_code, and extra the version name String
                // used in the toast.
                UpdateManager.getPrefs(host).edit().putInt("skipped_version_code", ((AppVersionInfo) this.payload).getVersionCode()).apply();
                UpdateManager.showToast(host, "已跳过 v" + ((String) this.extra) + "；如需更新，长按标题栏可手动检查");
                return;
        }
    }
}
