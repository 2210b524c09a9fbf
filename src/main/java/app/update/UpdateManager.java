/*
 * Static coordinator for the in-app update flow. checkUpdate queries the license server's
 * latest-version endpoint and hands the answer to UpdateCheckCallback, startDownload shows a
 * progress dialog and runs a DownloadTask on one worker thread, and installApk passes the APK to
 * the system installer through a FileProvider URI. When the app may not install packages, download
 * and install instead save a pending action with its version code and open the unknown-sources
 * settings page. State lives in static fields and in keys of one private preferences file: the
 * pending action, the prompt record and the skipped version.
 */
package app.update;

import kotlin.jvm.functions.Function1;

import android.app.AlertDialog;

import kotlin.text.StringsKt;

import app.functions.TextFunction;

import app.toolbox.install.DialogClickListener;

import app.license.BaseUrlConfig;
import app.license.LicenseResultHandler;
import app.gallarel.net.NetShareUtils;
import app.result.Failure;
import app.result.ResultWrapper;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.io.CloseableKt;

import app.base.ActivityHost;

import license.LicenseClient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.seldanex.core.license.model.AppVersionInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class UpdateManager {

    public static volatile boolean checking;
    /**
     * The update prompt now on screen, or null; set by UpdateCheckCallback and cleared by the
     * kind-0 DialogDismissListener.
     */
    public static AlertDialog currentDialog;
    public static boolean waitingForInstallPermission;
    public static final LicenseClient apiClient = new LicenseClient();
    /**
     * Bound to the main looper, so runnables posted through it run on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so queued downloads run one at a time in submission order.
     */
    public static final ExecutorService workerExecutor = Executors.newSingleThreadExecutor();

    /**
     * Reads the version code from an APK file without installing it.
     */
    public static int getApkVersionCode(Context context, File file) {
        Object result;
        try {
            PackageInfo packageArchiveInfo = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
            result = Integer.valueOf(packageArchiveInfo != null ? packageArchiveInfo.versionCode : -1);
        } catch (Throwable error) {
            result = NetShareUtils.toFailure(error);
        }
        // A null archive info gives -1, and so does any thrown error, so an unreadable file is
        // stored as pending version -1 by installApk.
        Object value = -1;
        if (!(result instanceof Failure)) {
            value = result;
        }
        return ((Integer) value).intValue();
    }

    public static void startDownload(ActivityHost activity, AppVersionInfo appVersionInfo) {
        // Without install permission nothing is downloaded: the request is saved as a pending
        // download for this version, the snooze is cleared, and the user is sent to the settings
        // page.
        if (!canRequestInstall(activity)) {
            savePendingAction(appVersionInfo.getVersionCode(), activity, "download");
            clearPromptRecord(activity);
            waitingForInstallPermission = false;
            showToast(activity, "请先允许「安装未知应用」，允许后返回即自动继续下载");
            openUnknownSourcesSettings(activity);
            return;
        }
        String url = appVersionInfo.getUrl();
        // A null or blank URL stops here with a toast, before any file or dialog is created.
        if (url == null || StringsKt.isBlank(url)) {
            showToast(activity, "更新地址缺失，请联系管理员");
            return;
        }
        // The download target is always files/update/app-update.apk, and any existing copy is
        // deleted before the new download begins.
        File dir = new File(activity.getFilesDir(), "update");
        dir.mkdirs();
        File file = new File(dir, "app-update.apk");
        if (file.exists()) {
            file.delete();
        }
        TextView textView = new TextView(activity);
        textView.setText("准备下载…");
        textView.setPadding(dpToPx(activity, 24), dpToPx(activity, 16), dpToPx(activity, 24), dpToPx(activity, 4));
        ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.addView(textView);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(dpToPx(activity, 24), dpToPx(activity, 8), dpToPx(activity, 24), dpToPx(activity, 16));
        linearLayout.addView(progressBar, layoutParams);
        // The flag and the one-slot connection array are passed to both the cancel button's
        // listener and the DownloadTask, so the two share them.
        AtomicBoolean cancelled = new AtomicBoolean(false);
        // Holds the running connection so the cancel button can disconnect it
        HttpURLConnection[] connections = new HttpURLConnection[1];
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle("正在下载新版本");
        alertDialogBuilder.setView(linearLayout);
        // Back cannot close this dialog; the cancel button is the user's way to stop the download.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setNegativeButton("取消", new DialogClickListener(cancelled, 3, connections));
        AlertDialog dialog = alertDialogBuilder.create();
        // Kind 1 ignores dismissal, so this progress dialog never changes currentDialog.
        dialog.setOnDismissListener(new DialogDismissListener(1));
        dialog.show();
        workerExecutor.execute(new DownloadTask(url, connections, appVersionInfo, file, cancelled, progressBar, textView, activity, dialog));
    }

    public static boolean canRequestInstall(ActivityHost activity) {
        // Below Android O there is no per-app install permission to check, so it counts as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        return activity.getPackageManager().canRequestPackageInstalls();
    }

    public static void checkUpdate(ActivityHost activity, boolean showFeedback, Function1 resultCallback, boolean forceInstall) {
        // The check is skipped only when no base URL was set and the default resolves to the
        // loopback address, i.e. no server was configured.
        if (BaseUrlConfig.baseUrl == null && BaseUrlConfig.getBaseUrl().equals("http://127.0.0.1:8000")) {
            if (resultCallback != null) {
                resultCallback.invoke("更新检查：未配置授权服务地址，跳过");
            }
            if (showFeedback) {
                showToast(activity, "未配置授权服务地址（工具箱 → 设置授权服务地址）");
                return;
            }
            return;
        }
        // The installed code is read now and compared later, when the response arrives on the
        // callback.
        UpdateCheckCallback updateCheckCallback = new UpdateCheckCallback(activity, getInstalledVersionCode(activity), showFeedback, resultCallback, forceInstall);
        StringBuilder sb = new StringBuilder("/v1/app/latest?channel=");
        sb.append("provider");
        apiClient.submit(sb.toString(), new LicenseResultHandler(apiClient, updateCheckCallback, 5));
    }

    public static void clearPendingInstall(Context context) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("pending_action");
        editor.remove("pending_version_code");
        editor.apply();
        waitingForInstallPermission = false;
    }

    public static void clearPromptRecord(Context context) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("last_prompt_code");
        editor.remove("last_prompt_ts");
        editor.apply();
    }

    /**
     * Truncates toward zero: 24 dp at density 2.625 gives 63 px.
     */
    public static int dpToPx(ActivityHost activity, int dp) {
        return (int) (dp * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Uses binary units with thresholds at 1 GiB, 1 MiB and 1 KiB: 500 gives "500 B", 1536 gives
     * "2 KB" (%.0f rounds 1.5 up), and 1,572,864 gives "1.5 MB". The decimal separator follows the
     * default locale.
     */
    public static String formatSize(long size) {
        String formatted;
        if (size >= 1073741824L) {
            double unit = 1024;
            formatted = String.format("%.1f GB", Arrays.copyOf(new Object[]{Double.valueOf(size / 1024.0 / unit / unit)}, 1));
        } else if (size >= 1048576L) {
            formatted = String.format("%.1f MB", Arrays.copyOf(new Object[]{Double.valueOf(size / 1024.0 / 1024)}, 1));
        } else if (size >= 1024L) {
            formatted = String.format("%.0f KB", Arrays.copyOf(new Object[]{Double.valueOf(size / 1024.0)}, 1));
        } else {
            formatted = size + " B";
        }
        return formatted;
    }

    public static void installApk(ActivityHost activity, File file) {
        // This mirrors the deferral in startDownload, but the pending version is read from the APK
        // file itself and is -1 if the file is unreadable.
        if (!canRequestInstall(activity)) {
            savePendingAction(getApkVersionCode(activity, file), activity, "install");
            clearPromptRecord(activity);
            waitingForInstallPermission = false;
            showToast(activity, "请先允许「安装未知应用」，允许后返回即自动继续安装");
            openUnknownSourcesSettings(activity);
            return;
        }
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(activity.getPackageName());
            sb.append(".fileprovider");
            // The authority is the package name plus ".fileprovider"; if no FileProvider is
            // configured under it, getUriForFile throws and the catch below reports it.
            Uri uri = FileProvider.getUriForFile(activity, sb.toString(), file);
            Intent intent = new Intent("android.intent.action.VIEW");
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read-URI grant lets the installer open the content URI; new-task starts it as its own task.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            clearPendingInstall(activity);
        } catch (Throwable error) {
            Log.w("GallaRelUpdate", "调起安装器失败", error);
            // Both records are cleared on failure, so the next silent check prompts again instead
            // of staying snoozed.
            clearPendingInstall(activity);
            clearPromptRecord(activity);
            String message = error.getMessage();
            showToast(activity, "调起安装器失败：" + (message == null ? error.getClass().getSimpleName() : message));
        }
    }

    public static int getInstalledVersionCode(Context context) {
        Object result;
        try {
            // Any failure yields -1, which makes every positive remote code count as newer.
            result = Integer.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (Throwable error) {
            result = NetShareUtils.toFailure(error);
        }
        Object value = -1;
        if (!(result instanceof Failure)) {
            value = result;
        }
        return ((Integer) value).intValue();
    }

    /**
     * Falls back to the version code as text, possibly "-1", when the name is null, blank or
     * unreadable.
     */
    public static String getInstalledVersionName(Context context) {
        Object result;
        try {
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable error) {
            result = NetShareUtils.toFailure(error);
        }
        String versionName = null;
        if (result instanceof Failure) {
            result = null;
        }
        String name = (String) result;
        if (name != null) {
            if (!StringsKt.isBlank(name)) {
                versionName = name;
            }
        }
        if (versionName != null) {
            return versionName;
        }
        return String.valueOf(getInstalledVersionCode(context));
    }

    /**
     * Records what to resume ("download" or "install") and for which version; clearPendingInstall
     * removes the pair together.
     */
    public static void savePendingAction(int versionCode, Context context, String action) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pending_action", action);
        editor.putInt("pending_version_code", versionCode);
        editor.apply();
    }

    public static void openUnknownSourcesSettings(ActivityHost activity) {
        Object result;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("package:");
            sb.append(activity.getPackageName());
            // The package: URI opens this app's own entry on the settings screen; if starting it
            // throws, the error is only logged.
            activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse(sb.toString())));
            result = Unit.INSTANCE;
        } catch (Throwable error) {
            result = NetShareUtils.toFailure(error);
        }
        Throwable error = ResultWrapper.exceptionOf(result);
        if (error != null) {
            Log.w("GallaRelUpdate", "打开「安装未知应用」设置页失败", error);
        }
    }

    public static SharedPreferences getPrefs(Context context) {
        // All update keys share this file.
        return context.getSharedPreferences("gallarel_update", Context.MODE_PRIVATE);
    }

    /**
     * Streams the file through SHA-256 in 64 KiB chunks and joins the 32 digest bytes into one
     * string with no separator, each byte mapped by TextFunction(29).
     */
    public static String sha256Hex(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            byte[] buffer = new byte[65536];
            while (true) {
                int n = fileInputStream.read(buffer);
                // read returns -1 at end of file; 0 ends the loop as well.
                if (n <= 0) {
                    break;
                }
                messageDigest.update(buffer, 0, n);
            }
        } catch (Throwable error) {
            // closeFinally closes the stream and attaches any close error to the in-flight
            // exception, which is then rethrown; the success path below closes it with no cause.
            try {
                throw error;
            } finally {
                CloseableKt.closeFinally(fileInputStream, error);
            }
        }
        CloseableKt.closeFinally(fileInputStream, null);
        byte[] digest = messageDigest.digest();
        // A limit of -1 means every byte is joined, so the "..." truncation marker is never added.
        return ArraysKt.joinToString(digest, "", "", "", -1, "...", new TextFunction(29));
    }

    public static void showToast(Activity activity, String text) {
        try {
            // Failures, such as from a destroyed activity, are swallowed.
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        } catch (Throwable error) {
            NetShareUtils.toFailure(error);
        }
    }
}
