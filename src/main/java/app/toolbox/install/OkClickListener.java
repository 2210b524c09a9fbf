package app.toolbox.install;

import android.content.DialogInterface;

import com.seldanex.provider.OperatorToolboxActivity;

/**
 * Positive-button listener that adds nothing beyond the dialog's default dismissal.
 */
public final class OkClickListener implements DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        boolean z = OperatorToolboxActivity.debugEnabled;
    }
}
