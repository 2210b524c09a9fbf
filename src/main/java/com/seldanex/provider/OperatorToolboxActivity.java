/*
 * Runs the operator screen that connects to a car over ADB and installs software on it. onCreate
 * binds the views, wires fourteen buttons to ToolboxClickListener by their index plus a connect
 * button for a typed address, restores the last address and starts loading the backend catalog. A
 * catalog tap goes through onSourceClicked and processSource, which first registers this phone as
 * a sharer for uploaded files, and ends in launchTask. launchTask raises installGeneration and
 * starts a ToolboxInstallTask on the executor. That task and the UI share the static
 * installGeneration, installProgress and installStatus; finishInstall and refreshSummary read them
 * on the main thread and ignore a stale generation.
 */
package com.seldanex.provider;

import fingerprint.DeviceFingerprint;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.tasks.StepTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import adb.AdbConnection;
import adb.AdbDevice;
import adb.ConnectionState;
import app.base.ActivityHost;
import app.crypto.SharerApi;
import app.gallarel.net.NetShareUtils;
import app.license.LicenseResultHandler;
import app.license.ui.ActionClickListener;
import app.result.Failure;
import app.result.ResultWrapper;
import app.tasks.DispatchTask;
import app.toolbox.install.ConnectResultCallback;
import app.toolbox.install.ErrorAction;
import app.toolbox.install.InstallSource;
import app.toolbox.install.InstallWidgets;
import app.toolbox.install.ItemDelayedRunnable;
import app.toolbox.install.SourceAction;
import app.toolbox.install.StatusUpdateAction;
import app.toolbox.install.ToolboxClickListener;
import app.toolbox.install.ToolboxInstallTask;
import app.toolbox.install.UiAction;
import app.toolbox.install.UiRenderer;
import app.update.UpdateManager;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import license.LicenseClient;

/**
 * 运维工具箱：经本机 ADB 客户端查找、授权并操作车机（安装车机端、应用列表、设置页、清理、安装其它软件）。
 * 车机地址来自查找结果或手输的地址栏；授权服务地址来自 BaseUrlConfig。
 */
public final class OperatorToolboxActivity extends ActivityHost {

    public static boolean active;
    public static boolean debugEnabled;
    public static boolean verbose;
    /** Raised by every launchTask; a ToolboxInstallTask whose generation is no longer current stops. */
    public static volatile int installGeneration;
    /** -1 unknown, 0-99 the car is downloading, 100 the system installer is in front. */
    public static volatile int installProgress = -1;
    /** The running catalog/URL install's text; null while none runs. */
    public static volatile String installStatus;

    public TextView statusText;
    public Button scanButton;
    public ViewGroup scanResultList;
    public View appListPanel;
    public ViewGroup appList;
    public TextView appListStatus;
    public Button listAppsButton;
    public Button cleanCarTempButton;
    public Button installConsumerButton;
    public View pushProgressPanel;
    public ProgressBar pushProgressBar;
    public TextView pushProgressText;
    public TextView installStatusText;
    public TextView catalogStatus;
    public ViewGroup catalogList;
    public EditText hostField;
    public EditText portField;

    /**
     * Runs the key pair creation, catalog item fetches and install tasks; onDestroy calls
     * shutdownNow on it, which interrupts whatever is still running.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper; refreshTask is posted on it, and finishInstall and onDestroy
     * remove any pending post of refreshTask from it.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final DispatchTask refreshTask = new DispatchTask(this, 10, null);
    public BroadcastReceiver usbReceiver;
    /**
     * One entry per catalog row, matched to an item by its source key; cleared together with the
     * rows on each reload so it never refers to rows that are gone.
     */
    public final ArrayList<InstallWidgets> installWidgets = new ArrayList<>();
    /**
     * Set when a catalog request starts and cleared when its items arrive, so a second tap does
     * not start a parallel fetch.
     */
    public boolean catalogLoading;
    /**
     * The SharerApi is built by UiAction 0 on first getValue in processSource, not when the screen
     * is created.
     */
    public final Lazy sharerProvider = LazyKt.lazy(new UiAction(this, 0));
    /** Source key of the catalog row being installed (null for a typed URL). */
    public String installKey;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operator_toolbox);

        statusText = findViewById(R.id.statusText);
        scanButton = findViewById(R.id.scanButton);
        scanResultList = findViewById(R.id.scanResultList);
        appListPanel = findViewById(R.id.appListPanel);
        appList = findViewById(R.id.appList);
        appListStatus = findViewById(R.id.appListStatus);
        listAppsButton = findViewById(R.id.listAppsButton);
        cleanCarTempButton = findViewById(R.id.cleanCarTempButton);
        installConsumerButton = findViewById(R.id.installConsumerButton);
        pushProgressPanel = findViewById(R.id.pushProgressPanel);
        pushProgressBar = findViewById(R.id.pushProgressBar);
        pushProgressText = findViewById(R.id.pushProgressText);
        installStatusText = findViewById(R.id.installStatusText);
        catalogStatus = findViewById(R.id.catalogStatus);
        catalogList = findViewById(R.id.catalogList);
        hostField = findViewById(R.id.hostField);
        portField = findViewById(R.id.portField);

        // ToolboxClickListener action ids, in order 0..13.
        int[] buttons = {R.id.btnAdbGuide, R.id.btnUsbAdb, R.id.installConsumerButton, R.id.listAppsButton,
                R.id.btnCarSettings, R.id.btnCarAbout, R.id.btnAccessibility, R.id.btnBack, R.id.cleanCarTempButton,
                R.id.btnInstallOther, R.id.catalogStatus, R.id.btnBaseUrl, R.id.btnInstallGuide, R.id.scanButton};
        // The array index is the action id given to the listener, so reordering the array changes
        // which action each button runs.
        for (int i = 0; i < buttons.length; i++) {
            findViewById(buttons[i]).setOnClickListener(new ToolboxClickListener(this, i));
        }
        // The typed-address button is wired on its own because it needs the field contents rather
        // than a fixed action id.
        findViewById(R.id.btnConnect).setOnClickListener(v -> connectTyped(v));

        // Stored by rememberAddress as "host:port" and split back into the two fields by
        // showAddress.
        String last = getSharedPreferences("operator_toolbox", MODE_PRIVATE).getString("last_address", null);
        if (last != null) {
            showAddress(last);
        }
        // The ADB key pair is made once, off the UI thread, before the first AUTH needs it.
        executor.execute(() -> NetShareUtils.loadOrCreateKeyPair(getApplicationContext()));
        // Passing true makes the catalog load on entry; a false call returns at once.
        setScanning(true);
    }

    @Override
    protected void onDestroy() {
        // Drops a pending refreshTask so it cannot touch views after the screen is gone.
        handler.removeCallbacks(refreshTask);
        if (usbReceiver != null) {
            unregisterReceiver(usbReceiver);
            // Cleared after unregistering so a second pass through here does not unregister it
            // twice.
            usbReceiver = null;
        }
        executor.shutdownNow();
        // On a configuration change isFinishing is false, so the connected device survives the
        // recreate.
        if (isFinishing()) {
            // Leaving the toolbox ends the session with the car.
            NetShareUtils.sharedState = null;
        }
        super.onDestroy();
    }

    /** The address typed into the host and port fields, connected the same way as a found device. */
    private void connectTyped(View v) {
        String host = hostField.getText().toString().trim();
        int port;
        try {
            port = Integer.parseInt(portField.getText().toString().trim());
        } catch (NumberFormatException e) {
            // An unparsable port becomes -1 so the range check below rejects it; for example "abc"
            // gives -1, while "5555" passes.
            port = -1;
        }
        if (host.isEmpty() || port <= 0 || port > 65535) {
            showStatus("请填车机 IP 和端口");
            return;
        }
        // The typed address starts as UNREACHABLE with empty strings and goes through the same
        // ActionClickListener, action 2, used for found devices.
        new ActionClickListener(this, new AdbDevice(host, port, ConnectionState.UNREACHABLE, "", ""), 2).onClick(v);
    }

    private void showAddress(String hostPort) {
        int colon = hostPort.lastIndexOf(':');
        hostField.setText(hostPort.substring(0, colon));
        portField.setText(hostPort.substring(colon + 1));
    }

    public final int dp(int value) {
        // Converts dp to pixels with rounding; for example 16 at density 2.75 gives 44.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Any thread: runs the action on the UI thread while the screen is alive. */
    public final void runOnMain(Function0 action) {
        runOnUiThread(() -> {
            // Checked inside the posted runnable because the screen can finish between posting and
            // running.
            if (!isFinishing() && !isDestroyed()) {
                action.invoke();
            }
        });
    }

    public final void runOnUi(Function0 action) {
        runOnMain(action);
    }

    public final void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public final void showStatus(String message) {
        showMessage(message);
    }

    public final void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /** Any thread: the item's row is unlocked and the reason shown. */
    public final void showError(InstallSource item, String message) {
        runOnMain(() -> {
            // Only rows whose key equals the failed item's source key are unlocked; the others
            // keep their state.
            for (InstallWidgets w : installWidgets) {
                if (w.key.equals(item.getSourceKey())) {
                    w.button.setEnabled(true);
                    w.progressBar.setVisibility(View.GONE);
                }
            }
            catalogStatus.setText(message);
            showError(message);
            // Function0 needs a value, so Unit is returned.
            return Unit.INSTANCE;
        });
    }

    public final void showAlert(String title, String message) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton("确定", null).show();
    }

    public final void showErrorDialog(String title, String message) {
        showAlert(title, message);
    }

    /** The APK is on the car: the push is over and the installer runs. */
    public final void showInstallStatus(String message) {
        pushProgressText.setText(message);
    }

    public final void appendLog(String message) {
        Log.i("OperatorToolbox", message);
    }

    /** The connected car's address is kept for the next visit and shown in the address fields. */
    public final void rememberAddress(String hostPort) {
        // apply writes the preference asynchronously; NetShareUtils.lastAdbAddress is updated at
        // once for other screens.
        getSharedPreferences("operator_toolbox", MODE_PRIVATE).edit().putString("last_address", hostPort).apply();
        NetShareUtils.lastAdbAddress = hostPort;
        showAddress(hostPort);
    }

    public final void showConnected(String hostPort) {
        rememberAddress(hostPort);
    }

    /** A new car is connected: the previous car's app list goes. */
    public final void onConnected() {
        appList.removeAllViews();
        appListPanel.setVisibility(View.GONE);
    }

    public final void refreshDeviceInfo() {
        onConnected();
    }

    /** Loads the backend's catalog into catalogList (on entry, and on a tap of catalogStatus). */
    public final void setScanning(boolean reload) {
        // Returns when reload is false or a request is already in flight.
        if (!reload || catalogLoading) {
            return;
        }
        catalogLoading = true;
        catalogStatus.setText("正在获取软件列表…");
        // Rows and their widgets are cleared together so installWidgets always matches what is on
        // screen.
        catalogList.removeAllViews();
        installWidgets.clear();
        new LicenseClient().submit("/v1/toolbox/catalog", result -> {
            Object value = ((ResultWrapper) result).value;
            // The callback's ResultWrapper holds either a Failure or the response JSONObject.
            if (value instanceof Failure) {
                new ErrorAction(this, ((Failure) value).exception, 0).invoke();
                return Unit.INSTANCE;
            }
            ArrayList<InstallSource> list = new ArrayList<>();
            JSONArray items = ((JSONObject) value).optJSONArray("items");
            // A response without "items" yields an empty list, because the null check is part of
            // the loop condition.
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject o = items.optJSONObject(i);
                // Missing fields fall back to optX defaults: 0 for app_id and size, "" for the
                // strings.
                list.add(new InstallSource(o.optInt("app_id"), o.optString("name"), o.optString("url"),
                        o.optString("intro"), o.optString("source_type"), o.optLong("size")));
            }
            catalogLoading = false;
            new UiRenderer(list, 1, this).invoke();
            return Unit.INSTANCE;
        });
    }

    /** Re-applies the install lock and the running row's progress to every catalog row. */
    public final void refreshSummary() {
        // While any install runs every row's button is disabled; only the row whose key equals
        // installKey shows progress, so a typed-URL install with a null key shows progress on no
        // row.
        boolean running = installStatus != null;
        for (InstallWidgets w : installWidgets) {
            w.button.setEnabled(!running);
            boolean current = running && w.key.equals(installKey);
            w.progressBar.setVisibility(current ? View.VISIBLE : View.GONE);
            // installProgress -1 gives an indeterminate bar at 0; 40 gives a determinate bar at
            // 40; 100 a full bar while the system installer is in front.
            w.progressBar.setIndeterminate(installProgress < 0);
            w.progressBar.setProgress(Math.max(installProgress, 0));
        }
    }

    public final void prepareRefresh() {
        refreshSummary();
        // The status text is only rewritten while an install runs, so the final message set by
        // finishInstall stays shown afterwards.
        if (installStatus != null) {
            installStatusText.setText(installStatus);
        }
    }

    /** Any thread: ends the install of this generation (a stale generation is ignored). */
    public final void finishInstall(int generation, String message, boolean success) {
        runOnMain(() -> {
            // If install 3 was superseded by install 4, a late finish from 3 fails the generation
            // check; the installStatus check makes a second finish for the same generation do
            // nothing.
            if (generation == installGeneration && installStatus != null) {
                installStatus = null;
                installKey = null;
                handler.removeCallbacks(refreshTask);
                refreshSummary();
                installStatusText.setText(message);
                showMessage(message);
            }
            return Unit.INSTANCE;
        });
    }

    /** Has the car's consumer app download and install the APK at url, and follows it. */
    public final void launchTask(String url, String name, String sourceKey, String sha256) {
        AdbDevice device = NetShareUtils.sharedState;
        // Installs need a connected car whose state is READY.
        if (device == null || device.status != ConnectionState.READY) {
            showStatus("请先连接车机");
            return;
        }
        // The pre-incremented value is this install's generation; the shared fields are set before
        // the task is started so both the queued UI update and the task see them.
        int generation = ++installGeneration;
        installKey = sourceKey;
        installProgress = -1;
        installStatus = "正在唤起车机…";
        runOnMain(new UiAction(this, 5));
        executor.execute(new ToolboxInstallTask(this, generation, device.host, device.port, url, name, sha256));
    }

    public final void onSourceClicked(InstallSource item) {
        AdbDevice device = NetShareUtils.sharedState;
        if (device == null || device.status != ConnectionState.READY) {
            showStatus("请先连接车机");
            return;
        }
        // Only one install at a time: a second tap is refused while installStatus is set.
        if (installStatus != null) {
            showMessage("已有软件在安装，请等它结束");
            return;
        }
        catalogStatus.setText("正在取件：" + item.packageName + "…");
        // The fetch runs on the executor, off the UI thread.
        executor.execute(new ItemDelayedRunnable(this, item, 0));
    }

    /** Any thread: gets the item's download link (an uploaded file needs this phone's sharer identity). */
    public final void processSource(InstallSource item, boolean afterRegister) {
        // Sources not of type "upload" need no sharer identity and go straight to SourceAction on
        // the UI thread.
        if (!"upload".equals(item.sourceType)) {
            runOnMain(new SourceAction(this, item, 0));
            return;
        }
        SharerApi sharer = (SharerApi) sharerProvider.getValue();
        if (!sharer.isRegistered()) {
            // With afterRegister true the row fails with an error instead of registering again, so
            // registration is not retried in a loop.
            if (afterRegister) {
                showError(item, "「" + item.packageName + "」取件失败：本机尚未注册为共享端");
                return;
            }
            // Build.MODEL can be null, so "unknown" is sent as the model instead.
            String model = Build.MODEL != null ? Build.MODEL : "unknown";
            // LicenseResultHandler receives the registration result together with the item.
            sharer.register(model, DeviceFingerprint.getDeviceId(this), new LicenseResultHandler(this, 7, item));
            return;
        }
        // The link request runs on the sharer's own executor with the item's app_id as a query
        // parameter.
        sharer.executor.execute(new StepTask(sharer, "/v1/toolbox/app-link?app_id=" + item.appId, (Function1) result -> {
            Object value = ((ResultWrapper) result).value;
            if (value instanceof Failure) {
                Throwable e = ((Failure) value).exception;
                // When the exception has no message its class's simple name is shown, for example
                // "IOException".
                runOnMain(new ConnectResultCallback(this, item, e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName(), 2));
                return Unit.INSTANCE;
            }
            JSONObject link = (JSONObject) value;
            Ref.ObjectRef sha256 = new Ref.ObjectRef();
            // optString with a null fallback leaves sha256 null when the response has no checksum.
            sha256.element = link.optString("sha256", null);
            runOnMain(new StatusUpdateAction(this, link.optString("url"), item, sha256));
            return Unit.INSTANCE;
        }, 2));
    }

    public final void installFromSource(InstallSource source) {
        // Catalog installs keep the row's source key so the row shows progress, but pass no
        // checksum.
        launchTask(source.url, source.packageName, source.getSourceKey(), null);
    }

    /** Extra `am start` arguments for the consumer app after the install ticket's (none today). */
    public final String buildStartExtras() {
        return "";
    }

    public static void launchApp(OperatorToolboxActivity activity, String url, String name, String sha256, int defaults) {
        // The url and name go to launchTask with no source key and no checksum, so no catalog row
        // shows this install's progress.
        activity.launchTask(url, name, null, null);
    }

    public static void onCleanupFinished(OperatorToolboxActivity activity) {
        activity.cleanCarTempButton.setEnabled(true);
    }

    public static void onInstallDone(OperatorToolboxActivity activity) {
        activity.installConsumerButton.setEnabled(true);
        activity.installConsumerButton.setText("安装星随到车机");
    }

    /** No device is claimed for the install, so there is nothing to release. */
    public static void releaseDevice(String host, int port) {
    }

    public static String shellQuote(String value) {
        // Wraps the value in single quotes and turns each quote into '\'' so the shell reads it
        // literally; for example it's becomes 'it'\''s'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    public static String formatSize(long size) {
        return UpdateManager.formatSize(size);
    }

    /** HEAD request for the size behind url; -1 when it cannot be had. */
    public static long fetchContentLength(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            // Connect and read each wait at most 5000 ms; getContentLengthLong also returns -1
            // when the server sends no length.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            long length = connection.getContentLengthLong();
            connection.disconnect();
            return length;
        } catch (Exception e) {
            return -1;
        }
    }

    /** The consumer package installed on the car (the compliant build first). */
    public static String resolveConsumerPackage(AdbConnection connection) throws IOException {
        // The compliant build is tried first; when neither package is found the plain package name
        // is still returned.
        for (String pkg : new String[]{"com.seldanex.consumer.compliant", "com.seldanex.consumer"}) {
            // pm path prints a "package:" line only when the package is installed.
            if (connection.shell("pm path " + shellQuote(pkg), 8000).contains("package:")) {
                return pkg;
            }
        }
        return "com.seldanex.consumer";
    }

    /** Bytes of the consumer's download so far; 0 when unknown. */
    public static long remoteDownloadedBytes(AdbConnection connection, String pkg) {
        try {
            // Any output that is not a number, such as an error because the file does not exist
            // yet, fails parsing and yields 0.
            return Long.parseLong(connection.shell("run-as " + pkg + " stat -c %s files/update/toolbox-install.apk", 8000).trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
