/*
 * When the background location prompt is cancelled, clears the pending flag, marks the prompt as
 * shown and shows a foreground-only status. It then runs and clears any stored callback.
 */
package app.toolbox.install;

import android.content.DialogInterface;

import com.seldanex.provider.MainActivity;

import kotlin.jvm.functions.Function0;

public final class LocationPermissionCancelListener implements DialogInterface.OnCancelListener {
    public final MainActivity activity;

    public LocationPermissionCancelListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.content.DialogInterface.OnCancelListener
    public final void onCancel(DialogInterface dialogInterface) {
        MainActivity mainActivity = this.activity;
        mainActivity.bgPermissionPending = false;
        mainActivity.bgPromptShown = true;
        mainActivity.setStatus("位置权限为「仅在使用中允许」，后台行驶时车机位置会冻结");
        Function0 action = mainActivity.pendingPermissionCallback;
        if (action != null) {
            action.invoke();
        }
        // Clearing the callback after the call makes it run once, so a second cancel finds it
        // null.
        mainActivity.pendingPermissionCallback = null;
    }
}
