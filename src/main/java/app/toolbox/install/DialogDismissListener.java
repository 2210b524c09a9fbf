/*
 * Clears MainActivity.runSettingsDialog when the dialog this listener was created for is
 * dismissed.
 */
package app.toolbox.install;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.seldanex.provider.MainActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {

    public final MainActivity activity;
    public final AlertDialog dialog;

    public DialogDismissListener(MainActivity mainActivity, AlertDialog dialog) {
        this.activity = mainActivity;
        this.dialog = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        MainActivity mainActivity = this.activity;
        // A reference check: if a newer dialog has replaced the field, dismissing the old one
        // leaves the field alone.
        if (mainActivity.runSettingsDialog == dialog) {
            mainActivity.runSettingsDialog = null;
        }
    }
}
