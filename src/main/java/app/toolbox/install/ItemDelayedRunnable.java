/*
 * Runnable that passes its install source to the activity's processSource, with the boolean
 * argument chosen by mode.
 */
package app.toolbox.install;

import com.seldanex.provider.OperatorToolboxActivity;

public final class ItemDelayedRunnable implements Runnable {

    public final int mode;
    public final OperatorToolboxActivity activity;
    public final InstallSource item;

    public ItemDelayedRunnable(OperatorToolboxActivity activity, InstallSource item, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void run() {
        // Mode 0 passes false; every other mode value passes true.
        switch (mode) {
            case 0:
                activity.processSource(item, false);
                break;
            default:
                activity.processSource(item, true);
                break;
        }
    }
}
