/*
 * Runs OperatorToolboxActivity against two local servers. One is the StandIns backend, whose data
 * folder setUp fills with the consumer app's metadata and APK and with a catalog APK. The other is
 * Adbd, which keeps the car's filesystem in a temporary folder and accepts every key unless a test
 * changes allow. Tests open the toolbox through the main screen's button, type in the Adbd port
 * and connect. They then click buttons and dialogs, polling with waitFor while the main looper's
 * clock advances, and check the results on screen, in the car folder and through shell commands
 * over a separate AdbConnection.
 */
package com.seldanex.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import adb.AdbConnection;
import app.crypto.SharerApi;
import app.gallarel.net.NetShareUtils;
import app.toolbox.install.InstallWidgets;
import stubs.adbd.Adbd;
import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class OperatorToolboxTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public final StandIns standIns = new StandIns();
    private Backend backend;
    private Adbd adbd;
    private File car;
    private byte[] consumerApk;
    private byte[] notesApk;

    @Before
    public void setUp() throws Exception {
        backend = standIns.backend;
        // Both fields are static and survive between tests, so stale connection and install state
        // is cleared before each one.
        NetShareUtils.sharedState = null;
        OperatorToolboxActivity.installStatus = null;
        consumerApk = resource("consumer.apk");
        notesApk = resource("notes.apk");
        File consumer = new File(backend.dataDir, "apps/consumer");
        consumer.mkdirs();
        // The version and application id here are what the status text and the car path
        // data/app/<id>/base.apk are checked against later.
        Files.write(new File(consumer, "app.json").toPath(), "{\"version_code\":3,\"version_name\":\"1.3\",\"application_id\":\"com.seldanex.consumer.compliant\"}".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(consumer, "app.apk").toPath(), consumerApk);
        File catalog = new File(backend.dataDir, "toolbox/apps");
        catalog.mkdirs();
        // The catalog entry's file name serves as the app's title in the install status text.
        Files.write(new File(catalog, "随手便签.apk").toPath(), notesApk);
        car = tmp.newFolder("car");
        // The port given as 0 is read back with getPort wherever the test or the toolbox connects.
        adbd = new Adbd(0, car, true);
        // Every authorization key is accepted unless a test replaces this predicate, as the
        // refused-authorization test does.
        adbd.allow = key -> true;
        Context app = RuntimeEnvironment.getApplication();
        // Consent is committed up front so the main screen that openToolbox builds reaches its
        // normal layout with the toolbox button.
        app.getSharedPreferences("gallarel_eula", 0).edit().putBoolean("agreed_v1", true).commit();
        app.getSharedPreferences("gallarel_privacy", 0).edit().putString("consent_version", "location_sharing_v1").commit();
    }

    @After
    public void tearDown() throws Exception {
        adbd.close();
    }

    private static byte[] resource(String name) throws Exception {
        try (InputStream in = OperatorToolboxTest.class.getResourceAsStream("/app/toolbox/install/" + name)) {
            return in.readAllBytes();
        }
    }

    private void installOnCar(String pkg, byte[] apk) throws Exception {
        // Places an APK where the car folder keeps installed apps, so the car reports the package
        // as installed without the toolbox pushing it.
        File base = new File(car, "data/app/" + pkg + "/base.apk");
        base.getParentFile().mkdirs();
        Files.write(base.toPath(), apk);
    }

    private String carShell(String command) throws Exception {
        // Opens a fresh connection for each command, independent of the toolbox's own, and closes
        // it after the shell call.
        try (AdbConnection connection = new AdbConnection("127.0.0.1", adbd.getPort())) {
            return connection.shell(command, 8000);
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls up to 3000 rounds of 10 ms, about 30 s, because the toolbox works on background
        // threads; the final assert fails the test if the condition never held.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // the looper's clock follows, so that delayed posts (the install refresher) run too
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(done.getAsBoolean());
    }

    private static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The toolbox as the main screen's button opens it. */
    private static OperatorToolboxActivity openToolbox() {
        // Clicking the main screen's button checks that the toolbox intent is the one MainActivity
        // sends; the toolbox is then built from that intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnToolbox).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(OperatorToolboxActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(OperatorToolboxActivity.class, intent).setup().get();
    }

    /** Types the car's address into the toolbox and connects; the car's user allows the key. */
    private void connect(OperatorToolboxActivity toolbox) throws InterruptedException {
        toolbox.hostField.setText("127.0.0.1");
        toolbox.portField.setText(String.valueOf(adbd.getPort()));
        toolbox.findViewById(R.id.btnConnect).performClick();
        // Waits for either outcome, authorized or not, so the refused-authorization test can reuse
        // this helper.
        waitFor(() -> toolbox.statusText.getText().toString().contains("（已授权）") || toolbox.statusText.getText().toString().contains("授权未完成"));
    }

    @Test
    public void fromTheMainScreenItAuthorizesInstallsTheConsumerAppWithItsTicketAndListsTheCarApps() throws Exception {
        OperatorToolboxActivity toolbox = openToolbox();
        // The install ticket is signed for this phone's sharer identity, which the main screen registered.
        SharerApi sharer = new SharerApi(toolbox);
        // The install ticket needs a registered sharer identity, so the install waits until the
        // main screen's registration has finished.
        waitFor(sharer::isRegistered);

        connect(toolbox);
        assertEquals("已连接 127.0.0.1（已授权）", toolbox.statusText.getText().toString());
        assertEquals("127.0.0.1:" + adbd.getPort(), NetShareUtils.sharedState.getAddress());

        toolbox.installConsumerButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> toolbox.statusText.getText().toString().startsWith("✅"));
        // Installed, started, and with a ticket (else the text says so).
        assertEquals("✅ 车机端 v1.3 已安装", toolbox.statusText.getText().toString());
        // A finished push leaves the bar at 100 and the install button usable again.
        assertEquals(100, toolbox.pushProgressBar.getProgress());
        assertTrue(toolbox.installConsumerButton.isEnabled());
        assertArrayEquals(consumerApk, Files.readAllBytes(new File(car, "data/app/com.seldanex.consumer.compliant/base.apk").toPath()));
        // After installing, the toolbox must also start the consumer app, so its main activity is
        // the resumed one on the car.
        assertTrue(carShell("dumpsys activity activities | grep mResumedActivity").contains("com.seldanex.consumer.compliant/com.seldanex.consumer.MainActivity"));

        toolbox.listAppsButton.performClick();
        // The list button is disabled while listing runs, so its return to enabled marks the end.
        waitFor(() -> toolbox.listAppsButton.isEnabled());
        assertEquals("车机用户应用 1 个，点击弹出功能菜单：", toolbox.appListStatus.getText().toString());
        LinearLayout row = (LinearLayout) toolbox.appList.getChildAt(0);
        // A row's second child is the text view holding the label, package and version.
        assertEquals("星随车机端\ncom.seldanex.consumer.compliant  v1.3", ((TextView) row.getChildAt(1)).getText().toString());
    }

    @Test
    public void aFailedPmInstallIsReportedWithTheUnitsOutputAndNothingIsStarted() throws Exception {
        // Replacing the APK with plain text makes the car's pm install fail to parse it.
        Files.write(new File(backend.dataDir, "apps/consumer/app.apk").toPath(), "not an apk".getBytes(StandardCharsets.UTF_8));
        OperatorToolboxActivity toolbox = openToolbox();
        connect(toolbox);

        toolbox.installConsumerButton.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> toolbox.statusText.getText().toString().startsWith("安装失败："));
        assertTrue(toolbox.statusText.getText().toString().contains("Failure [INSTALL_PARSE_FAILED_NOT_APK: Failed to parse consumer.apk]"));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Failure [INSTALL_PARSE_FAILED_NOT_APK"));
        // After a failed install there must be no package folder and no running activity of that
        // package.
        assertFalse(new File(car, "data/app/com.seldanex.consumer.compliant").exists());
        assertFalse(carShell("dumpsys activity activities").contains("com.seldanex.consumer.compliant/"));
    }

    @Test
    public void aCarAppIsLaunchedFromTheListAndTheTempFolderIsCleaned() throws Exception {
        installOnCar("org.sample.notes", notesApk);
        File junk = new File(car, "data/local/tmp/old.apk");
        // 100 zero bytes in the car's temp folder give the clean button something to delete.
        Files.write(junk.toPath(), new byte[100]);
        OperatorToolboxActivity toolbox = openToolbox();
        connect(toolbox);

        toolbox.listAppsButton.performClick();
        waitFor(() -> toolbox.appList.getChildCount() == 1);
        toolbox.appList.getChildAt(0).performClick();
        // Item 0 of the row's function menu is the launch action, which the toast then confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitForToast("已在车机启动 org.sample.notes");
        assertTrue(carShell("dumpsys activity activities").contains("org.sample.notes/"));

        toolbox.cleanCarTempButton.performClick();
        // The button stays disabled while the clean runs and is enabled again once the toast
        // reports it done.
        assertFalse(toolbox.cleanCarTempButton.isEnabled());
        waitForToast("✅ 车机临时文件已清理");
        assertFalse(junk.exists());
        assertTrue(toolbox.cleanCarTempButton.isEnabled());
    }

    /** A download link whose body stops halfway until released (the car's download in progress). */
    private String slowLink(CountDownLatch release) throws Exception {
        // Port 0 makes the socket pick a free loopback port, which the returned link carries.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                    String request = in.readLine();
                    // Reads and drops header lines up to the blank line that ends them.
                    while (!in.readLine().isEmpty()) {
                        // headers
                    }
                    OutputStream out = socket.getOutputStream();
                    // Content-Length announces the whole APK, so the client keeps waiting for the
                    // rest after the first half.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + notesApk.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    // Only a GET gets a body; any other method, such as HEAD, receives the headers
                    // alone.
                    if (request.startsWith("GET")) {
                        // Sends the first half and flushes it so the car shows progress, then
                        // blocks on the latch until the test releases the rest; a 1001-byte APK
                        // goes out as 500 bytes, then 501.
                        out.write(notesApk, 0, notesApk.length / 2);
                        out.flush();
                        release.await();
                        out.write(notesApk, notesApk.length / 2, notesApk.length - notesApk.length / 2);
                    }
                } catch (Exception e) {
                    // next request
                }
            }
        });
        // A daemon thread does not keep the JVM alive after the tests end.
        thread.setDaemon(true);
        thread.start();
        return "http://127.0.0.1:" + server.getLocalPort() + "/notes.apk";
    }

    @Test
    public void aCatalogAppIsDownloadedByTheCarWithRowProgressAndInstalled() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        Semaphore confirm = new Semaphore(0);
        // The car's install waits on this semaphore, acting as the user confirming on the unit.
        // Each release lets one install through; without a release it gives up after 30 s.
        adbd.shell.confirm = pkg -> {
            try {
                return confirm.tryAcquire(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return false;
            }
        };
        // links.txt is tab-separated: a name, the download URL and a description.
        Files.write(new File(backend.dataDir, "toolbox/links.txt").toPath(), ("随手便签\t" + slowLink(release) + "\t离线便签").getBytes(StandardCharsets.UTF_8));
        // The car-side app under its default package: dumpsys names its install page in the short form.
        installOnCar("com.seldanex.consumer", consumerApk);
        OperatorToolboxActivity toolbox = openToolbox();
        // Two install rows appear: the uploaded catalog APK first and the link from links.txt
        // second.
        waitFor(() -> toolbox.installWidgets.size() == 2);
        assertEquals("共 2 个（来自后台配置），点右侧「安装」下发到车机", toolbox.catalogStatus.getText().toString());
        connect(toolbox);

        InstallWidgets upload = toolbox.installWidgets.get(0);
        InstallWidgets link = toolbox.installWidgets.get(1);
        link.button.performClick();
        // The expected bar value at the halfway pause uses integer division, so a 1001-byte APK
        // gives 500 × 100 / 1001 = 49.
        int half = notesApk.length / 2 * 100 / notesApk.length;
        waitFor(() -> link.progressBar.getVisibility() == View.VISIBLE && link.progressBar.getProgress() == half);
        assertTrue(toolbox.installStatusText.getText().toString().startsWith("车机下载中："));
        // While one install runs, the other row's button is disabled and its bar stays hidden.
        assertFalse(upload.button.isEnabled());
        assertEquals(View.GONE, upload.progressBar.getVisibility());

        // Downloaded: the unit's system installer waits for the user there to confirm.
        release.countDown();
        waitFor(() -> toolbox.installStatusText.getText().toString().equals("已下载完，等待在车机上确认安装"));
        // One permit lets the waiting install finish, after which the final status text appears.
        confirm.release();
        waitFor(() -> toolbox.installStatusText.getText().toString().equals("「随手便签」车机安装流程已结束（若未确认安装，可再点一次）"));
        File installed = new File(car, "data/app/org.sample.notes/base.apk");
        assertArrayEquals(notesApk, Files.readAllBytes(installed.toPath()));
        assertTrue(upload.button.isEnabled() && link.button.isEnabled());
        assertEquals(View.GONE, link.progressBar.getVisibility());

        // An upload the unit fetches from the backend at once is followed the same way (car-side app now compliant).
        installed.delete();
        // The car-side app's folder is renamed to the compliant id, which changes what the toolbox
        // finds on the car before the upload path runs.
        assertTrue(new File(car, "data/app/com.seldanex.consumer").renameTo(new File(car, "data/app/com.seldanex.consumer.compliant")));
        upload.button.performClick();
        waitFor(() -> toolbox.installStatusText.getText().toString().equals("已下载完，等待在车机上确认安装"));
        confirm.release();
        waitFor(() -> toolbox.installStatusText.getText().toString().startsWith("「随手便签」车机安装流程已结束"));
        assertArrayEquals(notesApk, Files.readAllBytes(installed.toPath()));
    }

    @Test
    public void aRefusedAuthorizationIsReportedAndLeavesNoConnection() throws Exception {
        // Every key is refused.
        adbd.allow = key -> false;
        OperatorToolboxActivity toolbox = openToolbox();
        connect(toolbox);
        assertTrue(toolbox.statusText.getText().toString().startsWith("127.0.0.1 授权未完成："));
        toolbox.findViewById(R.id.btnInstallOther).performClick();
        // A refused authorization leaves no connection, so other actions ask the user to connect
        // first.
        assertEquals("请先连接车机", ShadowToast.getTextOfLatestToast());
        // No key file is written on the car when authorization is refused.
        assertFalse(new File(car, "data/misc/adb/adb_keys").exists());
    }
}
