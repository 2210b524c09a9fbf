/*
 * Robolectric tests for UpdateManager, driven through MainActivity against the backend from the
 * StandIns rule, which serves apps/provider/app.json and app.apk from its data directory. A check
 * starts silently when the activity is set up, or by hand on a long-press of the title bar. Either
 * way it shows a prompt held in the static UpdateManager.currentDialog. Downloads run off the main
 * thread, so waitFor sleeps and idles the main looper until a condition holds. The tests cover
 * install-permission handling and the install intent, failed integrity and truncated downloads,
 * skip and once-a-day snooze of the silent check, and cancelling a download.
 */
package app.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seldanex.provider.MainActivity;
import com.seldanex.provider.R;

import org.junit.Before;
import com.seldanex.provider.StandIns;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import app.license.BaseUrlConfig;
import app.license.BaseUrlMode;
import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    @Rule
    public final StandIns standIns = new StandIns();
    private Backend backend;
    private Context app;
    private byte[] apk;

    @Before
    public void setUp() throws Exception {
        backend = standIns.backend;
        // The prompt is static, so a dialog left from an earlier test would satisfy prompt(null)
        // at once.
        UpdateManager.currentDialog = null;
        app = RuntimeEnvironment.getApplication();
        // Past the first-start consent gates, straight to the main screen.
        app.getSharedPreferences("gallarel_eula", 0).edit().putBoolean("agreed_v1", true).commit();
        app.getSharedPreferences("gallarel_privacy", 0).edit().putString("consent_version", "location_sharing_v1").commit();
        // Installs are allowed by default; the first test revokes this to exercise the settings
        // detour.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Publishes version 2 at 200,000 bytes; the installed build is version 1, so every check
        // finds an update.
        apk = publish(2, 200_000);
    }


    /** The installed build is version 1: the stand-in's channel gets version 2 and a fake APK of that size. */
    private byte[] publish(int versionCode, int size) throws Exception {
        byte[] bytes = new byte[size];
        // The seed is versionCode + size, for example 2 + 200000 = 200002, so the same publish
        // always yields the same bytes.
        new Random(versionCode + size).nextBytes(bytes);
        File dir = new File(backend.dataDir, "apps/provider");
        dir.mkdirs();
        // version_name is "1." plus the code, so version 2 shows up as v1.2 in prompts and toasts.
        String json = "{\"version_code\":" + versionCode + ",\"version_name\":\"1." + versionCode + "\",\"notes\":\"修复若干问题\"}";
        Files.write(new File(dir, "app.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "app.apk").toPath(), bytes);
        return bytes;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds, idling the main looper each time so
        // results posted from worker threads get handled.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never became true.
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the update prompt that is not {@code old}. */
    private static AlertDialog prompt(AlertDialog old) throws InterruptedException {
        // With old null, any prompt counts; otherwise only a newer dialog than old does.
        waitFor(() -> UpdateManager.currentDialog != null && UpdateManager.currentDialog != old);
        return UpdateManager.currentDialog;
    }

    private static MainActivity start() {
        // setup() runs the activity through create, start and resume, which launches the silent
        // update check.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The download's progress dialog, once shown. */
    private static AlertDialog downloadDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Picked out by its title among every dialog shown so far; null until the download has
            // started.
            if (dialog instanceof AlertDialog && "正在下载新版本".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /** The next activity the app started with this action, waiting for it. */
    private static Intent started(Activity activity, String action) throws InterruptedException {
        // A one-element array, since the lambda cannot assign a local.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Drains started activities until one has the action; the non-matching ones are
            // consumed and lost.
            for (Intent intent; found[0] == null && (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                found[0] = action.equals(intent.getAction()) ? intent : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Taps a dialog button; the dialog hands the tap to its listener through the main looper. */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForToast(String prefix) throws InterruptedException {
        // Only the most recent toast is checked, and by prefix.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith(prefix));
    }

    @Test
    public void longPressFindsTheNewVersionDownloadsItAndHandsItToTheInstaller() throws Exception {
        // Installs not allowed yet, so accepting the prompt must detour through settings.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // The controller is kept so the activity can later be paused and resumed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The silent check's prompt comes first; the long-press must then produce a different one.
        AlertDialog atStart = prompt(null);
        activity.findViewById(R.id.titleBar).performLongClick();
        AlertDialog dialog = prompt(atStart);
        assertTrue(String.valueOf(shadowOf(dialog).getMessage()).contains("最新版本：v1.2"));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // First the user is sent to allow installs from this app; back from there, it goes on by itself.
        Intent settings = started(activity, "android.settings.MANAGE_UNKNOWN_APP_SOURCES");
        // The settings intent targets this app's own package.
        assertEquals("package:com.seldanex.provider", settings.getDataString());
        // Nothing downloads until installs are allowed.
        assertNull(downloadDialog());
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Coming back to the activity resumes the pending update without another tap.
        controller.pause().resume();

        Intent install = started(activity, Intent.ACTION_VIEW);
        // The APK is exposed through the app's FileProvider rather than as a file path.
        assertEquals("content://com.seldanex.provider.fileprovider/update/app-update.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer needs read access to the content URI, so the grant flag must be set.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        AlertDialog download = downloadDialog();
        // The status line is the first child of the dialog's custom view.
        TextView status = (TextView) ((LinearLayout) shadowOf(download).getView()).getChildAt(0);
        assertTrue(status.getText().toString().startsWith("已下载 100%"));
        assertFalse(download.isShowing());
        // The saved file must match the published bytes exactly.
        assertArrayEquals(apk, Files.readAllBytes(new File(activity.getFilesDir(), "update/app-update.apk").toPath()));
        // The pending action is cleared once the installer has been started.
        assertNull(UpdateManager.getPrefs(activity).getString("pending_action", null));
    }

    @Test
    public void sameOrOlderVersionIsUpToDate() throws Exception {
        // Installed version equals the published one, so neither the silent nor the manual check
        // prompts.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        MainActivity activity = start();
        activity.findViewById(R.id.titleBar).performLongClick();
        waitForToast("已是最新版本");
        assertNull(UpdateManager.currentDialog);
    }

    @Test
    public void aWrongOrShortDownloadIsDeletedAndReported() throws Exception {
        MainActivity activity = start();
        File target = new File(activity.getFilesDir(), "update/app-update.apk");
        // The silent check's prompt, taken before the APK is changed.
        AlertDialog first = prompt(null);
        // The APK changes after the check: same size, other bytes.
        Files.write(new File(backend.dataDir, "apps/provider/app.apk").toPath(), new byte[apk.length]);
        click(first, DialogInterface.BUTTON_POSITIVE);
        waitForToast("下载失败：完整性校验失败");
        assertFalse(target.exists());

        // A server that ends the body early.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                // Reads the request first so the client is not answered before it has sent it.
                socket.getInputStream().read(new byte[8192]);
                OutputStream out = socket.getOutputStream();
                // Announces the full length but sends only half the body; closing the socket then
                // ends it early.
                out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + apk.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(apk, 0, apk.length / 2);
            } catch (Exception ignored) {
            }
        }).start();
        activity.findViewById(R.id.titleBar).performLongClick();
        AlertDialog second = prompt(first);
        // Switched after the check, so the prompt comes from the backend and only the download
        // goes to this server.
        BaseUrlConfig.setBaseUrl("http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort(), BaseUrlMode.MANUAL);
        click(second, DialogInterface.BUTTON_POSITIVE);
        waitForToast("下载失败：下载不完整");
        assertFalse(target.exists());
        server.close();
    }

    @Test
    public void theSilentCheckSkipsASkippedVersionAndSnoozesALaterOneForADay() throws Exception {
        start();
        // Declining the silent prompt records the time it was shown.
        click(prompt(null), DialogInterface.BUTTON_NEGATIVE);
        MainActivity snoozed = start();
        // The next silent check on the same day logs that it already reminded today and shows no
        // prompt.
        waitFor(() -> snoozed.logText.getText().toString().contains("今日已提醒过"));
        assertNull(UpdateManager.currentDialog);

        // Moves the last prompt 86401 seconds back, one past a day, to lift the snooze.
        UpdateManager.getPrefs(app).edit().putLong("last_prompt_ts", System.currentTimeMillis() / 1000 - 86401).commit();
        start();
        // The neutral button skips this version.
        click(prompt(null), DialogInterface.BUTTON_NEUTRAL);
        waitForToast("已跳过 v1.2");
        MainActivity skipped = start();
        // After a skip, the silent check logs that the user skipped it and stays quiet.
        waitFor(() -> skipped.logText.getText().toString().contains("已被用户跳过"));
        assertNull(UpdateManager.currentDialog);
        // A check by hand still offers it.
        skipped.findViewById(R.id.titleBar).performLongClick();
        // A manual check ignores the skip and still prompts.
        prompt(null);
    }

    @Test
    public void cancellingTheDownloadStopsItAndKeepsNoFile() throws Exception {
        MainActivity activity = start();
        AlertDialog dialog = prompt(null);
        // The worker is held so that the cancel comes before the download's first chunk.
        CountDownLatch hold = new CountDownLatch(1);
        // Parks a task on the worker executor until the latch opens.
        UpdateManager.workerExecutor.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        AlertDialog download = downloadDialog();
        // Cancels from the progress dialog before releasing the held worker.
        click(download, DialogInterface.BUTTON_NEGATIVE);
        hold.countDown();
        // The download reports a cancel as a failure.
        waitForToast("下载失败：已取消");
        assertFalse(download.isShowing());
        // A cancelled download leaves no partial file.
        assertFalse(new File(activity.getFilesDir(), "update/app-update.apk").exists());
    }
}
