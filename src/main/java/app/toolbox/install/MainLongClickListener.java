/*
 * Handles a long press on the main screen by calling UpdateManager.checkUpdate with the activity,
 * the flags true and false, and an ActivityResultHandler in mode 2 as its listener. It always
 * returns true, which consumes the long press so no click follows it.
 */
package app.toolbox.install;

import android.view.View;

import com.seldanex.provider.MainActivity;

import app.update.UpdateManager;

public final class MainLongClickListener implements View.OnLongClickListener {

    public final MainActivity activity;

    public MainLongClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final boolean onLongClick(View view) {
        MainActivity mainActivity = this.activity;
        ActivityResultHandler listener = new ActivityResultHandler(mainActivity, 2);
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(mainActivity, "act");
        UpdateManager.checkUpdate(mainActivity, true, listener, false);
        return true;
    }
}
