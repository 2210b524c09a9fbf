/*
 * Click listener that passes its install source to the activity's onSourceClicked.
 */
package app.toolbox.install;

import android.view.View;

import com.seldanex.provider.OperatorToolboxActivity;

public final class ItemClickListener implements View.OnClickListener {

    public final int mode;
    public final OperatorToolboxActivity activity;
    public final InstallSource item;

    public ItemClickListener(OperatorToolboxActivity activity, InstallSource item, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        // Mode 0 and every other mode make the identical call, so the mode value does not change
        // what a click does.
        switch (mode) {
            case 0:
                activity.onSourceClicked(item);
                break;
            default:
                activity.onSourceClicked(item);
                break;
        }
    }
}
