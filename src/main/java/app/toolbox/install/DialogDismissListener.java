package app.toolbox.install;

import android.content.DialogInterface;

import com.seldanex.provider.MainActivity;

import dialog.DialogHolder;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {

    public final MainActivity activity;
    public final DialogHolder dialog;

    public DialogDismissListener(MainActivity mainActivity, DialogHolder dialogHolder) {
        this.activity = mainActivity;
        this.dialog = dialogHolder;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        MainActivity mainActivity = this.activity;
        // Clears the field only while it still holds this dialog, so dismissing an older dialog
        // leaves a newer one in place.
        if (mainActivity.runSettingsDialog == dialog) {
            mainActivity.runSettingsDialog = null;
        }
    }
}
