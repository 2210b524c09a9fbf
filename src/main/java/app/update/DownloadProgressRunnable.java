/*
 * Applies one download progress step on the UI: it sets the bar to the given percent and rewrites
 * the label with that percent, the bytes received so far and the total, both sizes formatted by
 * UpdateManager.formatSize.
 */
package app.update;

import kotlin.jvm.internal.Ref;

import android.widget.ProgressBar;
import android.widget.TextView;

import app.tasks.StringFormatter;

public final class DownloadProgressRunnable implements Runnable {
    public final ProgressBar progressBar;
    public final int progress;
    public final TextView label;
    public final Ref.LongRef received;
    public final long totalSize;

    public DownloadProgressRunnable(ProgressBar progressBar, int progress, TextView label, Ref.LongRef received, long totalSize) {
        this.progressBar = progressBar;
        this.progress = progress;
        this.label = label;
        this.received = received;
        this.totalSize = totalSize;
    }

    @Override
    public final void run() {
        this.progressBar.setProgress(this.progress);
        // The byte count is read from the shared holder when this runs, so it can differ from the
        // value current when the percent was captured.
        String downloaded = UpdateManager.formatSize(this.received.element);
        String total = UpdateManager.formatSize(this.totalSize);
        this.label.setText(StringFormatter.appendAndBuild(new StringBuilder("已下载 ").append(this.progress).append("%（").append(downloaded).append(" / "), total, "）"));
    }
}
