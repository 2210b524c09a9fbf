/*
 * Snoozes an update prompt that the user cancels by storing its version code and the current time,
 * the same two keys that the Later button writes.
 */
package app.update;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.seldanex.core.license.model.AppVersionInfo;

import app.base.ActivityHost;

public final class PromptCancelListener implements DialogInterface.OnCancelListener {
    public final ActivityHost activity;
    public final AppVersionInfo info;

    public PromptCancelListener(ActivityHost activity, AppVersionInfo info) {
        this.activity = activity;
        this.info = info;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        int versionCode = this.info.getVersionCode();
        // Remember which version was prompted and when, so the prompt is snoozed
        SharedPreferences.Editor edit = UpdateManager.getPrefs(this.activity).edit();
        edit.putInt("last_prompt_code", versionCode);
        // Stored in seconds; UpdateCheckCallback subtracts it from the current seconds and stays
        // silent for this version while the difference is under 86400.
        edit.putLong("last_prompt_ts", System.currentTimeMillis() / 1000);
        edit.apply();
    }
}
