package app.toolbox.install;

import android.content.DialogInterface;

/**
 * Empty click handler; the AlertDialog button still dismisses the dialog.
 */
public final class OkClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
    }
}
