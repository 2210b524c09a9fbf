/*
 * Reacts to a tap on the media-control checklist item using two flags captured at construction,
 * not read at click time. With access granted it only logs. If the item is selected but not
 * connected, it logs and shows a toast telling the user to remove the app from recents and reopen
 * it. Otherwise it opens the notification listener settings.
 */
package app.toolbox.install;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.seldanex.provider.MainActivity;

public final class NotificationAccessClickListener implements View.OnClickListener {
    public final boolean hasAccess;
    public final MainActivity activity;
    public final boolean selected;

    public NotificationAccessClickListener(boolean hasAccess, MainActivity mainActivity, boolean selected) {
        this.hasAccess = hasAccess;
        this.activity = mainActivity;
        this.selected = selected;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        boolean hasAccess = this.hasAccess;
        MainActivity mainActivity = this.activity;
        if (hasAccess) {
            mainActivity.appendLog("「车机媒体控制」已授权（通知使用权已连接）");
        } else if (this.selected) {
            mainActivity.appendLog("「车机媒体控制」已勾选但服务未连上：请从后台划掉星随后重新打开");
            Toast.makeText(mainActivity, "已勾选但未生效：请从后台划掉星随后重新打开", Toast.LENGTH_LONG).show();
        } else {
            mainActivity.appendLog("跳转系统设置授权「车机媒体控制」（通知使用权）");
            mainActivity.startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
        }
        // The checklist is refreshed after every branch.
        mainActivity.refreshChecklist();
    }
}
