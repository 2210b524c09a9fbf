/*
 * Handles the update prompt's buttons: action 0 clears the prompt record and starts the download,
 * and any other action snoozes the version and drops a saved pending action.
 */
package app.update;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.seldanex.core.license.model.AppVersionInfo;

import app.base.ActivityHost;

public final class UpdateClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final ActivityHost activity;
    public final AppVersionInfo info;

    public UpdateClickListener(ActivityHost activity, AppVersionInfo info, int action) {
        this.action = action;
        this.activity = activity;
        this.info = info;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.action) {
            case 0:
                UpdateManager.clearPromptRecord(activity);
                UpdateManager.startDownload(activity, info);
                break;
            default:
                int versionCode = info.getVersionCode();
                SharedPreferences.Editor edit = UpdateManager.getPrefs(activity).edit();
                // The same two keys PromptCancelListener writes, so Later and cancel both hold
                // this version back for a day on silent checks.
                edit.putInt("last_prompt_code", versionCode);
                edit.putLong("last_prompt_ts", System.currentTimeMillis() / 1000);
                edit.apply();
                // This also resets waitingForInstallPermission, dropping any deferred download or
                // install saved while install permission was missing.
                UpdateManager.clearPendingInstall(activity);
                break;
        }
    }
}
