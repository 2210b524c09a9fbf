/*
 * Handles the latest-version query result by comparing the remote version code with the installed
 * one and reporting each outcome as a text line to the optional callback, and as a toast when
 * feedback is requested. For a newer version it either starts the download at once (forceInstall)
 * or shows a prompt whose buttons and cancel/dismiss listeners are the other update classes,
 * registering it in UpdateManager.currentDialog. Silent checks (showFeedback false) honour the
 * skipped version and the once-a-day prompt record in UpdateManager's preferences, while manual
 * checks bypass both.
 */
package app.update;

import kotlin.jvm.functions.Function1;

import android.app.AlertDialog;

import kotlin.text.StringsKt;

import app.tasks.StringFormatter;
import app.gallarel.net.NetShareUtils;
import app.result.Failure;
import app.result.ResultWrapper;

import kotlin.Unit;

import app.toolbox.install.LinkInstallOrSkipListener;

import app.base.ActivityHost;

import android.content.SharedPreferences;
import android.util.Log;

import com.seldanex.core.license.model.AppVersionInfo;

public final class UpdateCheckCallback implements Function1 {
    public final ActivityHost activity;
    public final int currentVersionCode;
    public final boolean forceInstall;
    public final boolean showFeedback;
    public final Function1 callback;

    public UpdateCheckCallback(ActivityHost activityHost, int currentVersionCode, boolean showFeedback, Function1 resultCallback, boolean forceInstall) {
        this.activity = activityHost;
        this.currentVersionCode = currentVersionCode;
        this.showFeedback = showFeedback;
        this.callback = resultCallback;
        this.forceInstall = forceInstall;
    }

    @Override
    public final Object invoke(Object resultWrapper) {
        Object value = ((ResultWrapper) resultWrapper).value;
        boolean notesEmpty = true;
        ActivityHost activityHost = this.activity;
        boolean showFeedback = this.showFeedback;
        Function1 resultCallback = this.callback;
        // Any value that is not a Failure is taken as the AppVersionInfo. The error branch below runs
        // on every path.
        if (!(value instanceof Failure)) {
            AppVersionInfo appVersionInfo = (AppVersionInfo) value;
            int versionCode = appVersionInfo.getVersionCode();
            String versionName = appVersionInfo.getVersionName();
            if (versionName == null) {
                versionName = String.valueOf(versionCode);
            }
            // A code of 0 or below is read as no published release, not as an older version, so
            // nothing is offered.
            if (versionCode <= 0) {
                if (resultCallback != null) {
                    resultCallback.invoke("更新检查：服务端未发布版本清单");
                }
                if (showFeedback) {
                    UpdateManager.showToast(activityHost, "服务端暂无版本信息");
                }
            } else if (versionCode <= this.currentVersionCode) {
                if (resultCallback != null) {
                    resultCallback.invoke("更新检查：已是最新（本地 v" + UpdateManager.getInstalledVersionName(activityHost) + " / 远端 v" + versionName + "）");
                }
                if (showFeedback) {
                    UpdateManager.showToast(activityHost, "已是最新版本（v" + UpdateManager.getInstalledVersionName(activityHost) + "）");
                }
            } else {
                // The skip and snooze filters apply only to silent checks; a manual check goes
                // straight past them to the prompt.
                if (!showFeedback) {
                    SharedPreferences prefs = UpdateManager.getPrefs(this.activity);
                    if (prefs.getInt("skipped_version_code", -1) == versionCode) {
                        if (resultCallback != null) {
                            resultCallback.invoke("更新检查：v" + versionName + " 已被用户跳过");
                        }
                        return Unit.INSTANCE;
                    }
                    int lastPromptCode = prefs.getInt("last_prompt_code", -1);
                    // With the defaults (-1 and 0) the snooze test cannot match, because
                    // versionCode is positive here, so a never-prompted version is shown.
                    long lastPromptTs = prefs.getLong("last_prompt_ts", 0L);
                    // The same version is prompted at most once a day
                    if (lastPromptCode == versionCode && System.currentTimeMillis() / 1000 - lastPromptTs < 86400L) {
                        // Example: prompted at 1,000,000 s and checked at 1,050,000 s gives 50,000
                        // < 86,400, so this returns; at 1,090,000 s it prompts again.
                        if (resultCallback != null) {
                            resultCallback.invoke("更新检查：v" + versionName + " 今日已提醒过，稍后再提示");
                        }
                        return Unit.INSTANCE;
                    }
                }
                if (resultCallback != null) {
                    resultCallback.invoke("更新检查：发现新版本 v" + versionName + "（当前 v" + UpdateManager.getInstalledVersionName(activityHost) + "）");
                }
                // forceInstall skips the dialog; the prompt record is cleared first, just as the
                // Update now button does.
                if (this.forceInstall) {
                    UpdateManager.clearPromptRecord(activityHost);
                    UpdateManager.startDownload(activityHost, appVersionInfo);
                } else if (!activityHost.isFinishing()) {
                    try {
                        // Only one prompt is kept at a time: an earlier one is dismissed first,
                        // and any failure there is converted and dropped so the new dialog still
                        // shows.
                        AlertDialog previousDialog = UpdateManager.currentDialog;
                        if (previousDialog != null) {
                            previousDialog.dismiss();
                        }
                    } catch (Throwable error) {
                        NetShareUtils.toFailure(error);
                    }
                    String latestVersionName = appVersionInfo.getVersionName();
                    if (latestVersionName == null) {
                        latestVersionName = String.valueOf(appVersionInfo.getVersionCode());
                    }
                    String installedVersionName = UpdateManager.getInstalledVersionName(activityHost);
                    StringBuilder sb = new StringBuilder("当前版本：v");
                    sb.append(installedVersionName);
                    sb.append("\n最新版本：v");
                    sb.append(latestVersionName);
                    // The size is shown only when positive, e.g. 15,728,640 bytes appends "（15.0
                    // MB）".
                    if (appVersionInfo.getSize() > 0) {
                        sb.append("（");
                        sb.append(UpdateManager.formatSize(appVersionInfo.getSize()));
                        sb.append("）");
                    }
                    String notes = appVersionInfo.getNotes();
                    String trimmedNotes = notes != null ? StringsKt.trim(notes).toString() : null;
                    // Null or whitespace-only notes leave notesEmpty true, so the update-content
                    // section is left out.
                    if (trimmedNotes != null && trimmedNotes.length() != 0) {
                        notesEmpty = false;
                    }
                    if (!notesEmpty) {
                        sb.append("\n\n更新内容：\n");
                        sb.append(trimmedNotes);
                    }
                    String message = sb.toString();
                    AlertDialog.Builder builder = new AlertDialog.Builder(activityHost);
                    String titleText = StringFormatter.concat("发现新版本 v", latestVersionName);
                    builder.setTitle(titleText);
                    builder.setMessage(message);
                    // Cancelling, for example with back, runs PromptCancelListener, which snoozes
                    // this version like the Later button.
                    builder.setCancelable(true);
                    UpdateClickListener updateListener = new UpdateClickListener(activityHost, appVersionInfo, 0);
                    builder.setPositiveButton("立即更新", updateListener);
                    LinkInstallOrSkipListener skipListener = new LinkInstallOrSkipListener(activityHost, appVersionInfo, latestVersionName, 1);
                    builder.setNeutralButton("跳过此版本", skipListener);
                    // Action 1 records the snooze and clears any pending install, while action 0
                    // on the positive button starts the download.
                    builder.setNegativeButton("稍后", new UpdateClickListener(activityHost, appVersionInfo, 1));
                    AlertDialog dialog = builder.create();
                    dialog.setOnCancelListener(new PromptCancelListener(activityHost, appVersionInfo));
                    // Kind 0 clears currentDialog on dismiss only while it still points at this
                    // dialog.
                    dialog.setOnDismissListener(new DialogDismissListener(0));
                    // Stored before show so that the next check can dismiss this prompt before
                    // showing its own.
                    UpdateManager.currentDialog = dialog;
                    dialog.show();
                }
            }
        }
        // The early returns above skip this part; otherwise only a Failure yields an error, and
        // the callback gets its message or, when that is null, the exception's class name.
        Throwable error = ResultWrapper.exceptionOf(value);
        if (error != null) {
            Log.w("GallaRelUpdate", "版本查询失败", error);
            if (resultCallback != null) {
                resultCallback.invoke("更新检查失败：" + (error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName()));
            }
            if (showFeedback) {
                String message = error.getMessage();
                // A null message is shown to the user as network unreachable, whereas the callback
                // line uses the class name.
                UpdateManager.showToast(activityHost, "检查更新失败：" + (message == null ? "网络不可达" : message));
            }
        }
        return Unit.INSTANCE;
    }
}
