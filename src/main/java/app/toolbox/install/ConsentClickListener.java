/*
 * Handles a tap on a consent dialog's confirm button. It records acceptance in private shared
 * preferences, dismisses the dialog, then recreates the activity so it starts again with the
 * stored answer.
 */
package app.toolbox.install;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.seldanex.provider.MainActivity;

/**
 * Mode 0 stores the current consent version in gallarel_privacy. Any other mode stores agreed_v1 in
 * gallarel_eula.
 */
public final class ConsentClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final AlertDialog dialog;

    public ConsentClickListener(MainActivity mainActivity, AlertDialog dialog, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.dialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = this.activity;
                // apply() updates the in-memory preferences at once and writes to disk later, so
                // the recreated activity already reads the new consent version.
                mainActivity.getSharedPreferences("gallarel_privacy", Context.MODE_PRIVATE).edit().putString("consent_version", mainActivity.consentVersion).apply();
                // The dialog is dismissed before recreate, so it is not left attached to the
                // window being torn down.
                this.dialog.dismiss();
                mainActivity.recreate();
                return;
            default:
                MainActivity mainActivity2 = this.activity;
                mainActivity2.getSharedPreferences("gallarel_eula", Context.MODE_PRIVATE).edit().putBoolean("agreed_v1", true).apply();
                this.dialog.dismiss();
                mainActivity2.recreate();
                return;
        }
    }
}
