/*
 * Runs its whole job in run(): it opens an ADB connection, resolves the consumer package, deletes
 * any stale download, reads the expected size from the URL and launches InstallActivity with am
 * start. It then polls the resumed activity every 600 ms, writing progress into the activity's
 * static installProgress and installStatus, until the flow ends or a time limit passes. The static
 * installGeneration acts as a cancellation token: once it no longer equals this task's generation,
 * the task stops without calling finishInstall. On every exit path, the finally block deletes the
 * downloaded package and closes the connection.
 */
package app.toolbox.install;

import android.util.Log;

import com.seldanex.provider.OperatorToolboxActivity;

import adb.AdbConnection;
import app.gallarel.net.NetShareUtils;
import app.tasks.StringFormatter;
import app.result.Failure;
import app.result.ResultWrapper;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

/**
 * Starts the consumer app's InstallActivity on the head unit over ADB and follows the install
 * until it ends, times out or is superseded, then removes the downloaded package again.
 */
public final class ToolboxInstallTask implements Runnable {

    public final OperatorToolboxActivity activity;
    public final int generation;
    public final String host;
    public final int port;
    public final String url;
    public final String appName;
    public final String sha256;

    public ToolboxInstallTask(OperatorToolboxActivity activity, int generation, String host, int port, String url, String appName, String sha256) {
        this.activity = activity;
        this.generation = generation;
        this.host = host;
        this.port = port;
        this.url = url;
        this.appName = appName;
        this.sha256 = sha256;
    }

    @Override
    public void run() {
        // Starts null so the finally block skips cleanup if opening the connection throws.
        AdbConnection conn = null;
        String consumer = "com.seldanex.consumer";
        // Defaults to the consumer name, so cleanup still has a package to target if
        // resolveConsumerPackage throws.
        String pkg = consumer;

        try {
            conn = new AdbConnection(host, port);
            pkg = OperatorToolboxActivity.resolveConsumerPackage(conn);

            /* Remove any stale download package before starting. */
            try {
                conn.shell("run-as " + pkg + " rm -f files/update/toolbox-install.apk", 8000);
            } catch (Throwable e) {
                // A failed pre-delete is turned into a Failure value and ignored, because a
                // missing file is not an error here.
                NetShareUtils.toFailure(e);
            }

            // Used only for the progress percentage and size text; a value of 0 or less turns the
            // percentage off.
            long expectedBytes = OperatorToolboxActivity.fetchContentLength(url);

            // The sha256 extra is sent only when a non-blank hash is present.
            String shaExtra = sha256 != null && !StringsKt.isBlank(sha256)
                    ? " --es sha256 " + OperatorToolboxActivity.shellQuote(sha256)
                    : "";
            // The package is the resolved one, but the class name is always built from the
            // consumer name.
            String target = pkg + "/" + consumer + ".InstallActivity";
            String result = conn.shell("am start -n " + target
                    + " --es url " + OperatorToolboxActivity.shellQuote(url)
                    + " --es name " + OperatorToolboxActivity.shellQuote(appName) + shaExtra, 30000);
            StringsKt.take(StringsKt.trim(result).toString(), 200);
            // A launch counts as failed if the output contains "Error", "does not exist" or
            // "Permission Denial", matched without regard to case.
            boolean started = !(StringsKt.contains(result, "Error", true) || StringsKt.contains(result, "does not exist", true) || StringsKt.contains(result, "Permission Denial", true));
            if (!started) {
                // The output is trimmed and cut to 120 characters before it is shown.
                activity.finishInstall(generation, "唤起失败：" + StringsKt.take(StringsKt.trim(result).toString(), 120) + "（车机端过旧？请先一键安装车机端）", false);
                return;
            }

            /* Poll the resumed activity on the head unit to follow the install. */
            long phaseStartedAt = System.currentTimeMillis();
            // The overall limit is 600000 ms, i.e. 10 minutes from launch.
            long downloadDeadline = phaseStartedAt + 600000;
            boolean observedInstallPhase = false;
            while (true) {
                // Stops when the task is superseded or the deadline has passed, but reports a
                // timeout only if this task is still the current generation.
                if (OperatorToolboxActivity.installGeneration != generation || System.currentTimeMillis() >= downloadDeadline) {
                    if (OperatorToolboxActivity.installGeneration == generation) {
                        activity.finishInstall(generation, "「" + appName + "」等待安装结束超时，已解锁", false);
                    }
                    break;
                }
                Object output;
                try {
                    output = conn.shell("dumpsys activity activities | grep mResumedActivity", 8000);
                } catch (Throwable e) {
                    output = NetShareUtils.toFailure(e);
                }
                if (output instanceof Failure) {
                    // A failed dumpsys counts as empty output, so that poll sees neither installer
                    // in the foreground.
                    output = "";
                }
                String resumed = (String) output;
                // The target is matched case-sensitively, also in the short form dumpsys prints when
                // the class is under the package; "packageinstaller" case-insensitively.
                boolean installerInForeground = StringsKt.contains(resumed, target, false)
                        || StringsKt.contains(resumed, pkg + "/.InstallActivity", false);
                boolean systemInstallerInForeground = StringsKt.contains(resumed, "packageinstaller", true);
                if (installerInForeground || systemInstallerInForeground) {
                    observedInstallPhase = true;
                }

                if (installerInForeground) {
                    long downloadedBytes = OperatorToolboxActivity.remoteDownloadedBytes(conn, pkg);
                    // For example, 3,000,000 of 10,000,000 bytes gives 30. The value is capped at
                    // 99 so that 100 appears only once the system installer shows, and it is -1
                    // when either byte count is unknown.
                    int percent = (expectedBytes > 0 && downloadedBytes > 0)
                            ? RangesKt.coerceIn((int) (downloadedBytes * 100 / expectedBytes), 0, 99)
                            : -1;
                    OperatorToolboxActivity.installProgress = percent;
                    OperatorToolboxActivity.installStatus = downloadedBytes > 0
                            ? "车机下载中：" + OperatorToolboxActivity.formatSize(downloadedBytes)
                            + (expectedBytes > 0 ? " / " + OperatorToolboxActivity.formatSize(expectedBytes) : "")
                            : "车机正在下载…";
                } else if (systemInstallerInForeground) {
                    OperatorToolboxActivity.installProgress = 100;
                    OperatorToolboxActivity.installStatus = "已下载完，等待在车机上确认安装";
                } else {
                    // Once either installer has been seen and now neither is in the foreground,
                    // the flow is treated as finished and reported with true.
                    if (observedInstallPhase) {
                        activity.finishInstall(generation, "「" + appName + "」车机安装流程已结束（若未确认安装，可再点一次）", true);
                        break;
                    }
                    OperatorToolboxActivity.installStatus = "正在唤起车机…";
                    // Before any install screen has appeared, the head unit gets 20 seconds to
                    // show the install page, after which the launch is reported as failed.
                    if (!observedInstallPhase && System.currentTimeMillis() - phaseStartedAt > 20000) {
                        activity.finishInstall(generation, "车机未响应安装页（车机端版本过旧？）", false);
                        break;
                    }
                }

                // Checked again before sleeping so that a superseded task quits without waiting
                // another poll interval.
                if (OperatorToolboxActivity.installGeneration != generation) {
                    break;
                }
                Thread.sleep(600);
            }

        } catch (Throwable e) {
            // Catches every exception, including an interrupted sleep; it is always logged but
            // reported only if this task is still current.
            Log.e("OperatorToolbox", "追踪安装失败", e);
            if (OperatorToolboxActivity.installGeneration == generation) {
                String msg = e.getMessage();
                activity.finishInstall(generation, "唤起失败：" + (msg != null ? msg : e.getClass().getSimpleName()), false);
            }
        } finally {
            /* Always remove the downloaded package and close the connection. */
            if (conn != null) {
                // Runs on every exit, including the early return after a failed launch and every
                // break out of the loop.
                clearRemoteUpdatePackage(conn, pkg);
                try {
                    conn.close();
                } catch (Throwable e2) {
                    NetShareUtils.toFailure(e2);
                }
            }
        }
    }

    /**
     * The outcome holds either the int returned by Log.i or a Failure; exceptionOf pulls out the
     * throwable, so only a failed delete is logged with its message.
     */
    private static void clearRemoteUpdatePackage(AdbConnection conn, String pkg) {
        Object outcome;
        try {
            conn.shell("run-as " + pkg + " rm -f files/update/toolbox-install.apk", 8000);
            outcome = Log.i("OperatorToolbox", "已清理车机侧下载包 toolbox-install.apk");
        } catch (Throwable e) {
            outcome = NetShareUtils.toFailure(e);
        }
        Throwable failure = ResultWrapper.exceptionOf(outcome);
        if (failure != null) {
            StringFormatter.log("清理车机侧下载包失败：", failure.getMessage(), "OperatorToolbox");
        }
    }
}
