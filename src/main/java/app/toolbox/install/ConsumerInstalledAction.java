/*
 * Main-thread step after the consumer app is installed. It builds one status line from the
 * version, whether auto-start failed and whether an install ticket was obtained. It then hides the
 * push progress panel and shows the line both in the status text and as a message.
 */
package app.toolbox.install;

import android.view.View;

import com.seldanex.core.license.model.AppVersionInfo;
import com.seldanex.provider.OperatorToolboxActivity;

import app.crypto.InstallTicket;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

/** Main thread: the consumer app is installed (and started, or not). */
public final class ConsumerInstalledAction implements Function0 {
    public final OperatorToolboxActivity activity;
    public final AppVersionInfo versionInfo;
    public final InstallTicket ticket;
    public final boolean startFailed;
    public final String startOutput;

    public ConsumerInstalledAction(OperatorToolboxActivity activity, AppVersionInfo versionInfo, InstallTicket ticket, boolean startFailed, String startOutput) {
        this.activity = activity;
        this.versionInfo = versionInfo;
        this.ticket = ticket;
        this.startFailed = startFailed;
        this.startOutput = startOutput;
    }

    @Override
    public Object invoke() {
        // Falls back to the version code when the version name is null.
        Object version = versionInfo.getVersionName() != null ? versionInfo.getVersionName() : versionInfo.getVersionCode();
        // Start output is trimmed and cut to 120 characters. For example, name 1.2 with a ticket
        // and no start failure gives "✅ 车机端 v1.2 已安装" with no suffixes.
        String text = "✅ 车机端 v" + version + " 已安装"
                + (startFailed ? "，自动启动失败：" + StringsKt.take(StringsKt.trim(startOutput).toString(), 120) : "")
                + (ticket == null ? "（未取得安装票，来源未绑定）" : "");
        activity.pushProgressPanel.setVisibility(View.GONE);
        activity.statusText.setText(text);
        activity.showMessage(text);
        return Unit.INSTANCE;
    }
}
