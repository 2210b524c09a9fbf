/*
 * Clears UpdateManager.currentDialog when kind is 0 and the dismissed dialog is the one stored
 * there; any other kind ignores dismissal.
 */
package app.update;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final int kind;

    public DialogDismissListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0:
                // Checking identity keeps a newer prompt already stored there from being cleared
                // when an older dialog finishes dismissing.
                if (UpdateManager.currentDialog != dialogInterface) {
                    return;
                }
                UpdateManager.currentDialog = null;
                return;
            default:
                return;
        }
    }
}
