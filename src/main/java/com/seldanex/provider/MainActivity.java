/*
 * Shows the full screen only after two consents stored in shared preferences. It then binds the
 * views, registers two receivers, verifies the licence once per task, registers the sharer
 * identity, and may start sharing automatically. Starting runs through ensurePermissionsIfIdle,
 * the permission results that call it again, and a hand-off to BluetoothEnableTask kind 1.
 * startSharing then passes the licence gate in SharingManager.requestStart before sharingStarted
 * brings up the service and views. Pipeline state lives in SharingManager's static fields:
 * sharing, sink, tracker and rebuildPending. Each instance makes itself the sink, and an older
 * instance forwards its reports to the newer one.
 */
package com.seldanex.provider;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.seldanex.core.license.model.LicenseState;
import com.seldanex.core.license.ui.PurchaseGuideActivity;
import com.seldanex.core.protocol.LocationFrame;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.base.ActivityHost;
import app.crypto.SharerApi;
import app.gallarel.net.NetShareUtils;
import app.license.LicenseManager;
import app.license.ui.ActionClickListener;
import app.toolbox.install.ActivityResultHandler;
import app.toolbox.install.AppEntry;
import app.toolbox.install.AppUtils;
import app.toolbox.install.BleStatusHandler;
import app.toolbox.install.BluetoothEnableTask;
import app.toolbox.install.MainScreenReceiver;
import app.toolbox.install.ConsentClickListener;
import app.toolbox.install.DialogClickListener;
import app.toolbox.install.DialogDismissListener;
import app.toolbox.install.LocationPermissionCancelListener;
import app.toolbox.install.MainLongClickListener;
import app.toolbox.install.MainActionListener;
import app.toolbox.install.NotificationAccessClickListener;
import app.toolbox.install.PrivacyWithdrawListener;
import app.toolbox.install.ShareCallbacks;
import app.toolbox.install.SharingManager;
import app.toolbox.install.ThemeMode;
import app.toolbox.install.UiRenderer;
import app.result.Failure;
import app.result.ResultWrapper;
import app.update.UpdateManager;
import fingerprint.DeviceFingerprint;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The main screen: the consent gates, the share button with its permission and Bluetooth steps,
 * the status line, the pairing PIN, the location card, the setup checklist and the event log. It
 * is the sink of the sharing pipeline's status and frames.
 */
public final class MainActivity extends ActivityHost implements ShareCallbacks {
    /**
     * Static, so it outlives any one instance. It is written only by showSharingViews, together
     * with sharingActive.
     */
    public static boolean locationActive;
    /**
     * Request code for the purchase guide opened by verifyLicenseAtStart.
     */
    public static final int REQUEST_PURCHASE = 7;
    /**
     * Saved under "license_verified" in onSaveInstanceState, so a recreate() with saved state
     * skips the second verification.
     */
    private boolean licenseVerified;

    /** The location-track consent version this build asks for (gallarel_privacy/consent_version). */
    public final String consentVersion = "location_sharing_v1";

    /**
     * Changed only in showSharingViews. It blocks ensurePermissionsIfIdle and the auto-start check
     * while sharing is on.
     */
    public boolean sharingActive;
    /** Set when the user stopped sharing or withdrew consent: no automatic start until the next tap. */
    public boolean autoStartPending;
    /** Set once the main screen shows (the gates are passed), so that Bluetooth coming back may resume. */
    public boolean screenShown;
    /**
     * Set just before sharer.register so that one instance does not register twice. A new instance
     * starts with it false.
     */
    public boolean registering;
    /**
     * True while the system dialog for request code 1001 is up, and cleared by its result.
     */
    public boolean permissionRequestPending;
    /**
     * True from the moment the background-location request (code 1003) is made until its result
     * arrives.
     */
    public boolean bgPermissionPending;
    /**
     * Set by the 1003 result, so the background prompt appears at most once per instance.
     */
    public boolean bgPromptShown;
    /**
     * The night-mode value at creation. onResume compares it with the current one to decide on a
     * recreate().
     */
    public boolean darkTheme;
    /**
     * Run once by the 1003 result and cleared first, so the same callback is never invoked twice.
     */
    public Function0 pendingPermissionCallback;
    /**
     * Created on the first getValue() in onCreate, which is only reached after both consents.
     */
    public final Lazy sharerProvider = LazyKt.lazy(new BluetoothEnableTask(this, 0));
    /**
     * Registered before the consent gates' early returns, because registerForActivityResult must
     * be called before the activity is started.
     */
    public ActivityResultLauncher<Intent> bluetoothEnableLauncher;
    /**
     * The last run-settings dialog shown, and its dismiss listener receives the same dialog.
     */
    public AlertDialog runSettingsDialog;

    // Row keys of the run-settings dialog (ActionClickListener kind 1).
    public final String wirelessKey = "wireless";
    public final String locationKey = "location_always";
    public final String notificationsKey = "notifications";
    public final String batteryKey = "battery";
    public final String backgroundKey = "background";
    public final String powerKey = "power";

    /**
     * These views stay null when a consent gate returned early. onResume, appendLog and setStatus
     * check for that case.
     */
    public Button shareButton;
    public View pinLabel;
    public TextView pinText;
    public View locationCard;
    public TextView locationText;
    public SpeedGaugeView speedGauge;
    public LinearLayout checklist;
    public View eventLogScroll;
    public TextView logChevron;
    public TextView statusText;
    public TextView logText;
    /**
     * Both receivers are registered together only on the full path, so onDestroy's null check on
     * bluetoothReceiver covers both.
     */
    public MainScreenReceiver bluetoothReceiver;
    public MainScreenReceiver themeReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before setTheme, and the theme is applied before super.onCreate so that views
        // inflate with it.
        darkTheme = AppUtils.isNightMode(this);
        setTheme(AppUtils.resolveTheme(this) == ThemeMode.DARK ? R.style.Theme_Gallarel_Dark : R.style.Theme_Gallarel_Light);
        super.onCreate(savedInstanceState);
        // ActivityResultHandler kind 0 receives the result of the Bluetooth enable request.
        bluetoothEnableLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 0));
        // The terms first, then the location-track consent; each answer recreates the activity.
        if (!getSharedPreferences("gallarel_eula", MODE_PRIVATE).getBoolean("agreed_v1", false)) {
            // The dialog can close only through its buttons, and the return leaves every view
            // field null.
            showConsentDialog(true);
            return;
        }
        // A stored consent for any other version string, or none at all, counts as no consent.
        if (!hasConsent()) {
            showConsentDialog(false);
            return;
        }
        setContentView(R.layout.activity_main);
        statusText = findViewById(R.id.statusText);
        shareButton = findViewById(R.id.shareButton);
        pinLabel = findViewById(R.id.pinLabel);
        pinText = findViewById(R.id.pinText);
        locationCard = findViewById(R.id.locationCard);
        locationText = findViewById(R.id.locationText);
        speedGauge = findViewById(R.id.speedGauge);
        checklist = findViewById(R.id.checklist);
        logChevron = findViewById(R.id.logChevron);
        eventLogScroll = findViewById(R.id.eventLogScroll);
        logText = findViewById(R.id.logText);
        // The share button uses MainActionListener kind 8, and the other buttons each get their
        // own kind on the same listener class.
        shareButton.setOnClickListener(new MainActionListener(this, 8));
        findViewById(R.id.btnPrivacy).setOnClickListener(new MainActionListener(this, 0));
        findViewById(R.id.btnPromo).setOnClickListener(new MainActionListener(this, 1));
        findViewById(R.id.btnTheme).setOnClickListener(new MainActionListener(this, 2));
        findViewById(R.id.btnExit).setOnClickListener(new MainActionListener(this, 3));
        logChevron.setOnClickListener(new MainActionListener(this, 7));
        findViewById(R.id.btnSharerCenter).setOnClickListener(new MainActionListener(this, 10));
        findViewById(R.id.btnToolbox).setOnClickListener(new MainActionListener(this, 11));
        // A long press on the title bar checks for an update by hand; at start the check is silent.
        findViewById(R.id.titleBar).setOnLongClickListener(new MainLongClickListener(this));
        // The final false differs from resumePendingUpdate, which passes true when it resumes a
        // pending download.
        UpdateManager.checkUpdate(this, false, new ActivityResultHandler(this, 3), false);
        // The licence is verified at each start (a first start registers a trial where the server grants one), also
        // when the start went through the consent dialogs' recreate(), but not again on a later recreate().
        licenseVerified = savedInstanceState != null && savedInstanceState.getBoolean("license_verified");
        if (!licenseVerified) {
            verifyLicenseAtStart();
        }
        String[] themeNames = {"主题：自动", "主题：浅色", "主题：深色"};
        ((TextView) findViewById(R.id.btnTheme)).setText(themeNames[AppUtils.getThemeMode(this) % 3]);
        screenShown = true;

        // Sharing outlives recreate() and may have been started at boot: show it and take its reports.
        if (SharingManager.sharing) {
            // Taking over the sink makes the older instance forward its reports here through
            // newerSink.
            SharingManager.sink = this;
            if (SharingManager.tracker != null && SharingManager.tracker.getOnFrame() == null) {
                // Started at boot with no screen: the location card takes its frames from now on.
                SharingManager.tracker.setOnFrame(new BleStatusHandler(this, 4));
            }
            showSharingViews(true);
            setStatus("共享进行中");
        }
        bluetoothReceiver = new MainScreenReceiver(this, 0);
        // RECEIVER_NOT_EXPORTED still lets the system's Bluetooth state broadcasts through.
        ContextCompat.registerReceiver(this, bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED);
        themeReceiver = new MainScreenReceiver(this, 1);
        // ACTION_TIME_TICK arrives once a minute and reaches only receivers registered in code,
        // like this one.
        IntentFilter timeFilter = new IntentFilter(Intent.ACTION_TIME_TICK);
        timeFilter.addAction(Intent.ACTION_TIME_CHANGED);
        timeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        ContextCompat.registerReceiver(this, themeReceiver, timeFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        SharerApi sharer = (SharerApi) sharerProvider.getValue();
        // Registration runs only when the sharer is not yet registered and no call from this
        // instance is in flight.
        if (!sharer.isRegistered() && !registering) {
            registering = true;
            // ActivityResultHandler kind 1 receives the outcome of registration.
            sharer.register(Build.MODEL, DeviceFingerprint.getDeviceId(this), new ActivityResultHandler(this, 1));
        }

        SharedPreferences background = getSharedPreferences("gallarel_background", MODE_PRIVATE);
        // Auto start needs four things: sharing off, the user setting on, autostart_armed set by
        // an earlier sharingStarted and not cleared by stopSharing, and no pending user stop.
        if (!sharingActive && background.getBoolean("auto_share_enabled", false) && background.getBoolean("autostart_armed", false) && !autoStartPending) {
            if (isBluetoothEnabled()) {
                appendLog("自动启动共享");
                ensurePermissionsIfIdle();
            } else {
                // With Bluetooth off, only the status is set here, and no start is attempted.
                setStatus("蓝牙未开启 · 开启蓝牙后自动开始共享");
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This is read back in onCreate so that a recreate() does not verify the licence a second
        // time.
        outState.putBoolean("license_verified", licenseVerified);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A null checklist means the gates returned early, so there is nothing to refresh.
        if (checklist == null) {
            return;
        }
        // Rebuilt on every resume so that permissions or settings changed on system pages show up.
        refreshChecklist();
        resumePendingUpdate();
        // This applies only in automatic theme mode (0), when the system night mode has changed
        // since creation. The recreate() keeps licenseVerified through the saved state.
        if (AppUtils.getThemeMode(this) == 0 && AppUtils.isNightMode(this) != darkTheme) {
            recreate();
        }
    }

    /** An update download or install that waited for the install permission goes on once it is granted. */
    private void resumePendingUpdate() {
        String pendingAction = UpdateManager.getPrefs(this).getString("pending_action", null);
        // Nothing happens until install permission is granted, and the pending action stays stored
        // for a later resume.
        if (pendingAction != null && UpdateManager.canRequestInstall(this)) {
            File apk = new File(getFilesDir(), "update/app-update.apk");
            // "install" with the APK on disk installs it. Any other case clears the pending state,
            // and only "download" then runs the check again.
            if (pendingAction.equals("install") && apk.exists()) {
                UpdateManager.installApk(this, apk);
            } else {
                UpdateManager.clearPendingInstall(this);
                if (pendingAction.equals("download")) {
                    UpdateManager.checkUpdate(this, false, new ActivityResultHandler(this, 3), true);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (bluetoothReceiver != null) {
            // Both receivers were registered together in onCreate, so both are unregistered here.
            unregisterReceiver(bluetoothReceiver);
            unregisterReceiver(themeReceiver);
        }
        // The sink is cleared only if it is still this instance, so a newer instance keeps its
        // registration.
        if (SharingManager.sink == this) {
            SharingManager.sink = null;
        }
        super.onDestroy();
    }

    /** The terms (eula) or the location-track consent, in a dialog that only its buttons close. */
    private void showConsentDialog(boolean eula) {
        // Inflated without a parent because the dialog supplies the container.
        View view = getLayoutInflater().inflate(R.layout.dialog_consent, null);
        ((TextView) view.findViewById(R.id.consentMessage)).setText(eula
                ? "欢迎使用星随 源端。本应用把手机的位置通过蓝牙和局域网提供给已配对的车机，并通过运维工具为车机安装车机端。\n\n继续使用即表示你同意《用户协议》与《隐私政策》。"
                : "行踪轨迹单独同意：开启共享后，本机的实时位置（经纬度、速度、卫星数）会持续发送给已配对的车机；本机会向服务端登记共享端身份（设备型号与设备标识）。\n\n你可以随时在「隐私设置」中撤回同意。");
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(eula ? "用户协议与隐私政策" : "行踪轨迹单独同意")
                .setView(view)
                .setCancelable(false)
                .create();
        // ConsentClickListener kind 1 handles the terms and kind 0 the location-track consent.
        // Decline maps to MainActionListener kind 3 or 5 respectively.
        view.findViewById(R.id.consentAgree).setOnClickListener(new ConsentClickListener(this, dialog, eula ? 1 : 0));
        view.findViewById(R.id.consentDecline).setOnClickListener(new MainActionListener(this, eula ? 3 : 5));
        view.findViewById(R.id.consentPolicy).setOnClickListener(new MainActionListener(this, 4));
        dialog.show();
    }

    public boolean hasConsent() {
        // Never saved gives null, which does not match the version, so the result is false.
        return consentVersion.equals(getSharedPreferences("gallarel_privacy", MODE_PRIVATE).getString("consent_version", null));
    }

    /**
     * Returns false when there is no BluetoothManager, no adapter, a disabled adapter, or a
     * SecurityException.
     */
    public boolean isBluetoothEnabled() {
        try {
            BluetoothManager manager = getSystemService(BluetoothManager.class);
            BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * The start of sharing: the missing runtime permissions, then the background-location prompt
     * (once), then Bluetooth, then startSharing. Does nothing while a step is under way.
     */
    public void ensurePermissionsIfIdle() {
        // A rebuild pending in SharingManager also blocks a new start, as does any step already
        // under way.
        if (permissionRequestPending || bgPermissionPending || sharingActive || SharingManager.rebuildPending) {
            return;
        }
        if (!hasConsent()) {
            // Withdrawn meanwhile: the gates ask again.
            recreate();
            return;
        }
        // Collects every required permission not yet granted, so only those are requested.
        ArrayList<String> missing = new ArrayList<>();
        for (Object permission : AppUtils.getRequiredPermissions()) {
            if (ContextCompat.checkSelfPermission(this, (String) permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add((String) permission);
            }
        }
        if (!missing.isEmpty()) {
            permissionRequestPending = true;
            setStatus("正在申请定位、蓝牙与通知权限…");
            // The answer comes to onRequestPermissionsResult with code 1001. When everything is
            // granted there, this method runs again and moves to the next step.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 1001);
            return;
        }
        String background = "android.permission.ACCESS_BACKGROUND_LOCATION";
        // Before API 29, background location is not a separate permission, so this step is skipped
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !bgPromptShown && ContextCompat.checkSelfPermission(this, background) != PackageManager.PERMISSION_GRANTED) {
            // The prompt's every ending (allowed, kept while-in-use, cancelled) comes back here once.
            pendingPermissionCallback = new UiRenderer(null, 0, this);
            new AlertDialog.Builder(this)
                    .setTitle("后台定位")
                    .setMessage("锁屏或切到其它应用时，车机仍需要手机的位置。请在接下来的页面把位置权限设为「始终允许」。")
                    .setPositiveButton("去设置", (dialog, which) -> {
                        // The flag is set before the request so that a tap made while the system
                        // dialog is up returns early.
                        bgPermissionPending = true;
                        ActivityCompat.requestPermissions(this, new String[]{background}, 1003);
                    })
                    .setNegativeButton("仅使用中", new PrivacyWithdrawListener(this, 1))
                    .setOnCancelListener(new LocationPermissionCancelListener(this))
                    .show();
            return;
        }
        // Reached only when every runtime permission is granted and the background prompt is done
        // or not needed.
        new BluetoothEnableTask(this, 1).invoke();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The 1003 answer continues through the stored callback whatever was granted, so
        // while-in-use location still lets sharing go on.
        if (requestCode == 1003) {
            bgPermissionPending = false;
            bgPromptShown = true;
            Function0 action = pendingPermissionCallback;
            pendingPermissionCallback = null;
            if (action != null) {
                action.invoke();
            }
            return;
        }
        // Any other request code is treated as the 1001 request.
        permissionRequestPending = false;
        if (grantResults.length == 0) {
            // Interrupted: the next tap asks again.
            return;
        }
        // Both array lengths bound the loop. The first denied permission sets the message, and the
        // method stops there.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                String permission = permissions[i];
                // Keeps the text after the last dot. For example,
                // "android.permission.BLUETOOTH_CONNECT" becomes "BLUETOOTH_CONNECT".
                String name = permission.substring(permission.lastIndexOf('.') + 1);
                // True means the system will still ask again, so a retry tap is enough. False
                // sends the user to the settings dialog.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    setStatus("权限 " + name + " 被拒绝 · 共享需要它，再点「开始共享」重试");
                } else {
                    // Refused for good: only the app's settings page can grant it now.
                    setStatus("权限 " + name + " 被拒绝且不再询问");
                    new AlertDialog.Builder(this)
                            .setTitle("需要权限")
                            .setMessage("开启共享需要 " + name + " 权限。请在应用设置的「权限」里允许。")
                            .setPositiveButton("去设置", new DialogClickListener(this, 0, permission))
                            .setNegativeButton("取消", null)
                            .show();
                }
                return;
            }
        }
        // Everything is granted, so the start continues with the background prompt or Bluetooth.
        ensurePermissionsIfIdle();
    }

    /** Verifies the licence with the server, logs the state, and opens the purchase guide when the state needs it. */
    private void verifyLicenseAtStart() {
        // Set before the asynchronous call so that a state save during the wait already records
        // true.
        licenseVerified = true;
        LicenseManager manager = new LicenseManager(this);
        manager.verifyLicense(result -> {
            Object value = ((ResultWrapper) result).value;
            if (value instanceof Failure) {
                appendLog("授权验证失败：" + ((Failure) value).exception.getMessage());
            }
            // On failure, the state the manager already holds is used, so the log and the
            // purchase-guide check still run.
            LicenseState state = value instanceof Failure ? manager.getLicenseState() : (LicenseState) value;
            // An invalid grant counts only for LICENSED, and its title replaces the normal one.
            boolean grantInvalid = state == LicenseState.LICENSED && manager.isLicenseGrantInvalid();
            // Indexed by LicenseState.ordinal(), so the seven entries must follow the enum's
            // declaration order. Ordinals 2 and 4 share the expired title.
            int[] titles = {R.string.license_status_unregistered, R.string.license_status_trial, R.string.license_status_expired,
                    R.string.license_status_licensed, R.string.license_status_expired, R.string.license_status_migrated, R.string.license_status_refunded};
            appendLog("授权状态：" + getString(grantInvalid ? R.string.license_title_resync : titles[state.ordinal()]));
            // isFinishing() keeps a screen that is closing from opening the guide.
            if (!isFinishing() && (state.getNeedsPurchaseGuide() || grantInvalid)) {
                startActivityForResult(new Intent(this, PurchaseGuideActivity.class), REQUEST_PURCHASE);
            }
            return Unit.INSTANCE;
        }, true);
    }

    public void startSharing() {
        setStatus("正在开启共享…");
        // The licence gate: without a trial or a valid licence the tap goes to the purchase guide.
        if (!SharingManager.requestStart(this, this)) {
            setStatus("未开通授权 · 请在授权页开通后再开启共享");
            return;
        }
        sharingStarted();
    }

    /** What follows a start the licence gate let through: auto start armed, the service, the sharing views. */
    public void sharingStarted() {
        autoStartPending = false;
        // Arming makes the next app start (onCreate) or boot start (DispatchRunnable kind 13)
        // resume sharing.
        getSharedPreferences("gallarel_background", MODE_PRIVATE).edit().putBoolean("autostart_armed", true).apply();
        ContextCompat.startForegroundService(this, new Intent(this, LocationSharingService.class));
        showSharingViews(true);
        appendLog("已开启共享");
    }

    public void stopSharing() {
        SharingManager.stop();
        // A rebuild armed by Bluetooth going off must not bring back what the user stopped.
        SharingManager.rebuildPending = false;
        stopService(new Intent(this, LocationSharingService.class));
        // Disarmed so that neither the next app start nor a boot brings sharing back.
        getSharedPreferences("gallarel_background", MODE_PRIVATE).edit().putBoolean("autostart_armed", false).apply();
        showSharingViews(false);
        setStatus("共享已停止");
        appendLog("已停止共享");
    }

    private void showSharingViews(boolean on) {
        sharingActive = on;
        locationActive = on;
        shareButton.setText(on ? "停止共享" : "开始共享");
        if (on) {
            // A PIN is read or created only when sharing turns on, and the old text stays hidden
            // while it is off.
            pinText.setText(NetShareUtils.getOrCreatePin(this));
        }
        int visibility = on ? View.VISIBLE : View.GONE;
        pinLabel.setVisibility(visibility);
        pinText.setVisibility(visibility);
        locationCard.setVisibility(visibility);
    }

    /** Rebuilds the setup checklist: what the phone still lacks for sharing, and the settings rows. */
    public void refreshChecklist() {
        // The rows are rebuilt from scratch on every call, so repeated calls do not stack rows.
        checklist.removeAllViews();
        boolean fine = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;
        // Before API 29, this counts as granted, so the while-in-use note never appears there.
        boolean always = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED;
        // For example, fine location granted without background gives the checked label followed
        // by the while-in-use note that the car's position freezes.
        addChecklistRow((fine ? "✅ 定位权限" : "⚠ 定位权限未授予") + (fine && !always ? "（仅使用中：后台时车机位置会冻结）" : ""), null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean nearby = ContextCompat.checkSelfPermission(this, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED;
            addChecklistRow(nearby ? "✅ 附近设备（蓝牙）权限" : "⚠ 附近设备（蓝牙）权限未授予", null);
        }
        addChecklistRow(isBluetoothEnabled() ? "✅ 蓝牙已开启" : "⚠ 蓝牙未开启（仅能通过网络共享）", null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean notify = ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED;
            addChecklistRow(notify ? "✅ 通知权限" : "⚠ 通知权限未授予", null);
        }
        String listeners = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        // A substring test on the system's list of enabled listeners.
        boolean selected = listeners != null && listeners.contains(getPackageName());
        // Access requires both that the listener is enabled in settings and that the listener's
        // static connected flag is set.
        boolean hasAccess = selected && MediaNotificationListener.connected;
        addChecklistRow(hasAccess ? "✅ 车机媒体控制" : "⚠ 车机媒体控制未授权（点此设置）", new NotificationAccessClickListener(hasAccess, this, selected));
        boolean auto = getSharedPreferences("gallarel_background", MODE_PRIVATE).getBoolean("auto_share_enabled", false);
        addChecklistRow((auto ? "☑" : "☐") + " 自动启动共享（打开应用或开机时）", new MainActionListener(this, 6));
        addChecklistRow("⚙ 运行设置（后台保活、省电、自启动）›", new MainActionListener(this, 9));
    }

    private void addChecklistRow(String text, View.OnClickListener listener) {
        TextView row = new TextView(this);
        row.setText(text);
        // 6 dp converted to pixels and truncated. For example, a density of 2.75 gives 16.
        int pad = (int) (6 * getResources().getDisplayMetrics().density);
        row.setPadding(0, pad, 0, pad);
        row.setOnClickListener(listener);
        checklist.addView(row);
    }

    /** The "运行设置" dialog: one row per system page that keeps sharing alive in the background. */
    public void showRunSettingsDialog() {
        // The same background-location test as in refreshChecklist.
        boolean always = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_BACKGROUND_LOCATION") == PackageManager.PERMISSION_GRANTED;
        PowerManager power = getSystemService(PowerManager.class);
        // One battery-optimisation test marks both the battery row and the background row as done.
        boolean unrestricted = power != null && power.isIgnoringBatteryOptimizations(getPackageName());
        // The WLAN, power-saving and autostart rows are always shown unchecked, because no state
        // is read for them.
        AppEntry[] entries = {
                new AppEntry("WLAN 休眠保持", "锁屏时保持 WLAN 连接，车机经局域网取位置", false, wirelessKey, true),
                new AppEntry("定位「始终允许」", "应用设置 → 权限 → 位置信息", always, locationKey, true),
                new AppEntry("通知", "共享进行中的常驻通知", NotificationManagerCompat.from(this).areNotificationsEnabled(), notificationsKey, true),
                new AppEntry("电池优化", "设为「不优化」，后台不被冻结", unrestricted, batteryKey, true),
                new AppEntry("后台运行", "允许后台活动", unrestricted, backgroundKey, true),
                new AppEntry("省电策略", "设为「无限制」", false, powerKey, true),
                new AppEntry("自启动", "允许开机自启，开机后自动恢复共享", false, "autostart", true)};
        LinearLayout rows = new LinearLayout(this);
        rows.setOrientation(LinearLayout.VERTICAL);
        // 12 dp converted to pixels. It gives 24 dp of side padding and 6 dp above and below each
        // row.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        rows.setPadding(pad * 2, pad, pad * 2, 0);
        for (AppEntry entry : entries) {
            TextView row = new TextView(this);
            row.setText((entry.selected ? "✅ " : "› ") + entry.label + "\n" + entry.detail);
            row.setPadding(0, pad / 2, 0, pad / 2);
            row.setEnabled(entry.active);
            // ActionClickListener kind 1 receives the entry, whose key selects the system page.
            row.setOnClickListener(new ActionClickListener(this, entry, 1));
            rows.addView(row);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(rows);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("运行设置")
                .setView(scroll)
                .setNegativeButton("关闭", null)
                .create();
        runSettingsDialog = dialog;
        dialog.setOnDismissListener(new DialogDismissListener(this, dialog));
        dialog.show();
    }

    /** Appends a time-stamped line to the event log; safe from any thread. */
    public void appendLog(String line) {
        // From a worker thread, the call is reposted to the main thread and returns, so the view
        // is touched only on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> appendLog(line));
            return;
        }
        // Before the gates are passed there is no log view, so the line is dropped.
        if (logText == null) {
            return;
        }
        // Locale.US keeps the digits ASCII in any system language.
        String time = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
        logText.append(time + "  " + line + "\n");
        ((ScrollView) eventLogScroll).post(() -> ((ScrollView) eventLogScroll).fullScroll(View.FOCUS_DOWN));
    }

    /** Sets the one-line status; safe from any thread. */
    public void setStatus(String text) {
        // The same main-thread hand-off as appendLog.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> setStatus(text));
            return;
        }
        // Null until the screen is past the gates, and the text is dropped in that case.
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /** The pipeline's handlers keep the screen that started it: after a recreate() its reports go to the current one. */
    private ShareCallbacks newerSink() {
        ShareCallbacks sink = SharingManager.sink;
        // Returns null both when this is the sink and when no sink is set, and in both cases the
        // caller handles the report itself.
        return sink != this ? sink : null;
    }

    @Override
    public void showStatus(String phase) {
        ShareCallbacks newer = newerSink();
        if (newer != null) {
            newer.showStatus(phase);
            return;
        }
        setStatus(phase);
        // Each phase goes to both the status line and the log.
        appendLog(phase);
    }

    /** A part of the pipeline failed (the rest goes on, e.g. network only without BLE). */
    @Override
    public void showError(String reason) {
        ShareCallbacks newer = newerSink();
        if (newer != null) {
            newer.showError(reason);
            return;
        }
        // The warning sign marks the status as a partial failure, while the log keeps the bare
        // reason.
        setStatus("⚠ " + reason);
        appendLog(reason);
    }

    @Override
    public void resetConnection() {
        ShareCallbacks newer = newerSink();
        if (newer != null) {
            newer.resetConnection();
            return;
        }
        // Reports can arrive from other threads, so the views are updated on the UI thread.
        runOnUiThread(() -> {
            speedGauge.setSpeed(0f);
            locationText.setText("等待定位…");
        });
    }

    @Override
    public void sendFrame(LocationFrame frame) {
        ShareCallbacks newer = newerSink();
        if (newer != null) {
            newer.sendFrame(frame);
            return;
        }
        runOnUiThread(() -> {
            Double speed = frame.getSpeedMetersPerSecond();
            // Metres per second times 3.6 gives km/h, so 10 m/s shows as 36. A null speed shows 0.
            speedGauge.setSpeed(speed != null ? (float) (speed * 3.6) : 0f);
            // Locale.US keeps the decimal point as a dot. Coordinates show six decimals and
            // accuracy whole metres.
            locationText.setText(String.format(Locale.US, "%.6f, %.6f  ±%.0f m\n卫星 GPS %d · 北斗 %d · GLONASS %d · Galileo %d · 其它 %d",
                    frame.getLatitude(), frame.getLongitude(), frame.getAccuracyMeters(),
                    frame.getSatGps(), frame.getSatBeidou(), frame.getSatGlonass(), frame.getSatGalileo(), frame.getSatOther()));
        });
    }
}
