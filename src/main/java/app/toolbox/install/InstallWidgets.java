/*
 * Keeps the button, progress bar and source key of one install row; row, url and intro are not
 * stored, though a null url or sourceKey still makes the constructor throw.
 */
package app.toolbox.install;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/** 每个「安装 App」一行动态按钮的 UI 引用（含进度条、来源 key）。*/
public final class InstallWidgets {
    public final Button button;
    public final ProgressBar progressBar;
    public final String key;

    public InstallWidgets(LinearLayout row, Button button, ProgressBar progressBar, String url, String intro, String sourceKey) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(url, "url");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(sourceKey, "key");
        this.button = button;
        this.progressBar = progressBar;
        this.key = sourceKey;
    }
}
