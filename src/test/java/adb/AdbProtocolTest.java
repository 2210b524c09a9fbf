/*
 * Tests the toolbox ADB client against an in-process Adbd that needs the app's key to be allowed
 * before it accepts connections. Before each test the static key pair is cleared and a fresh unit
 * is started on a free port, with a fresh folder; its allow hook records each key it is asked to
 * approve, so a test can count the approvals. The tests cover authorization followed by concurrent
 * shell commands and a sync push and pull, the filtering of install commands and the package
 * listing, the rejection of cut or corrupt messages, and the closing of the socket after a failed
 * handshake.
 */
package adb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.seldanex.provider.OperatorToolboxActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipInputStream;

import app.gallarel.net.NetShareUtils;
import app.toolbox.install.ConsumerInstallCallback;
import kotlin.Unit;
import stubs.adbd.Adbd;

/** The toolbox's ADB client against the head unit's adbd stand-in (secure: it asks to allow the app's key). */
@RunWith(RobolectricTestRunner.class)
public class AdbProtocolTest {
    /**
     * Gives each test its own unit folder, deleted afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Adbd unit;
    /**
     * Written by the peer thread in aFailedHandshakeClosesTheSocket and read by the test thread
     * after join.
     */
    private volatile boolean peerSawClose;
    /**
     * Every key the unit was asked to allow, in order; its size is the number of approvals.
     */
    private final List<String> allowed = new ArrayList<>();

    @Before
    public void startUnit() throws IOException {
        // Static, so it is reset here to keep a key from an earlier test out of this one.
        NetShareUtils.adbKeyPair = null;
        // Port 0 lets the system choose a free port, which is read back through getPort.
        unit = new Adbd(0, tmp.newFolder("unit"), true);
        unit.allow = key -> allowed.add(key);
    }

    @After
    public void stopUnit() throws IOException {
        unit.close();
    }

    /**
     * A READY device for the unit, with both trailing strings empty.
     */
    private AdbDevice device() {
        return new AdbDevice("127.0.0.1", unit.getPort(), ConnectionState.READY, "", "");
    }

    /**
     * Pushes over a new sync connection; each progress call records the count sent so far, so the
     * last entry should equal the total. The later pull reads /data/local/tmp/consumer.apk, so
     * that is where pushFile stores the data.
     */
    private void push(byte[] data, List<Object> progress) throws Exception {
        SyncConnection sync = new SyncConnection("127.0.0.1", unit.getPort());
        try {
            SyncConnection.pushFile(sync, new DigestInputStream(new ByteArrayInputStream(data), MessageDigest.getInstance("SHA-256")),
                    data.length, 420, (sent, total) -> {
                        progress.add(sent);
                        return Unit.INSTANCE;
                    });
        } finally {
            // Closed in finally, so a failed push still releases the connection.
            sync.close();
        }
    }

    @Test
    public void authorizesWithTheAppKeyAfterAllowThenRunsShellAndSync() throws Exception {
        // Before any key has been allowed, a probe reports AUTH_REQUIRED rather than READY.
        assertEquals(ConnectionState.AUTH_REQUIRED, AdbHelper.probeHost("127.0.0.1", unit.getPort(), 3000).status);
        try (AdbConnection conn = new AdbConnection("127.0.0.1", unit.getPort())) {
            assertEquals("ok", conn.shell("echo ok", 8000).trim());
            // Two threads on one connection each get their own command's output.
            ExecutorService pool = Executors.newFixedThreadPool(2);
            List<Future<String>> outputs = new ArrayList<>();
            for (int i = 0; i < 20; i++) {
                String word = "w" + i;
                outputs.add(pool.submit(() -> conn.shell("echo " + word, 8000)));
            }
            for (int i = 0; i < 20; i++) {
                assertEquals("w" + i, outputs.get(i).get().trim());
            }
            pool.shutdown();
        }
        // One approval in all, though 21 shell commands ran.
        assertEquals(1, allowed.size());
        assertTrue(allowed.get(0).endsWith(" gallarel@toolbox"));
        Context app = RuntimeEnvironment.getApplication();
        // The key is saved under files/adb/adbkey, where later connections can find it.
        assertTrue(new File(app.getFilesDir(), "adb/adbkey").isFile());

        // Each new connection (here sync) signs in with the kept key, without asking again (M-11).
        byte[] data = new byte[200_000];
        // The fixed seed makes the pushed bytes the same on every run.
        new Random(1).nextBytes(data);
        List<Object> progress = new ArrayList<>();
        push(data, progress);
        // The last progress report must equal the full length.
        assertEquals((long) data.length, progress.get(progress.size() - 1));
        assertArrayEquals(data, AdbHelper.pullFile(device(), "/data/local/tmp/consumer.apk"));
        // Still one approval: the sync connection signed in with the saved key.
        assertEquals(1, allowed.size());
    }

    @Test
    public void pushedApkInstallsOnlyThroughTheAllowedCommandAndIsListedWithLabelAndVersion() throws Exception {
        byte[] apk;
        try (InputStream in = getClass().getResourceAsStream("/app/toolbox/install/notes.apk")) {
            apk = in.readAllBytes();
        }
        push(apk, new ArrayList<>());
        try (AdbConnection conn = new AdbConnection("127.0.0.1", unit.getPort())) {
            // Any other install command is refused before it reaches the unit.
            assertEquals("Error: blocked by GallaRel", conn.shell("pm install -r /data/local/tmp/consumer.apk", 8000));
            // Chaining with ";" does not slip the install command through, so the check looks at
            // the whole command, not only its start.
            assertEquals("Error: blocked by GallaRel", conn.shell("echo ok; pm install -r /data/local/tmp/consumer.apk", 8000));
            // No third-party package is installed yet, so the blocked commands installed nothing.
            assertEquals("", conn.shell("pm list packages -3", 8000));
            // Only this form, with -r and -t, reaches the unit; it gets a far longer timeout than
            // the other commands.
            assertTrue(conn.shell("pm install -r -t /data/local/tmp/consumer.apk", 120_000).contains("Success"));

            // The Activity is built but not created; it is only handed to the callback.
            OperatorToolboxActivity activity = Robolectric.buildActivity(OperatorToolboxActivity.class).get();
            List<?> apps = AdbHelper.listPackages(conn, new ConsumerInstallCallback(0, activity, device()));
            assertEquals(1, apps.size());
            CarAppInfo app = (CarAppInfo) apps.get(0);
            assertEquals("org.sample.notes", app.pkg);
            assertEquals("随手便签", app.label);
            assertNotNull(app.icon);
            assertEquals("2.0", app.versionName);
            assertEquals(Long.valueOf(7), app.versionCode);
        }
        // The icon is read from the manifest's android:icon value (a drawable of the APK).
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(apk))) {
            // The empty body is enough: each getNextEntry call moves the stream on, so after the
            // loop zip is at the start of the manifest's bytes.
            while (!zip.getNextEntry().getName().equals("AndroidManifest.xml")) {
                // the manifest comes first in this APK
            }
            // findIconResId is given the compiled manifest bytes exactly as they are stored in the
            // APK.
            assertEquals(Integer.valueOf(0x7f020000), NetShareUtils.findIconResId(zip.readAllBytes()));
        }
    }

    @Test
    public void shortOrCorruptMessageIsRejected() {
        byte[] okay = AdbHelper.buildMessage(0x59414b4f, 1, 2, new byte[0]);
        // Ten bytes cut a message short, which gives an IOException rather than a
        // ProtocolException.
        assertThrows(IOException.class, () -> AdbHelper.readMessage(new ByteArrayInputStream(Arrays.copyOf(okay, 10))));
        // Flipping one bit of a header field that readMessage checks makes it throw a
        // ProtocolException.
        okay[20] ^= 1;
        assertThrows(ProtocolException.class, () -> AdbHelper.readMessage(new ByteArrayInputStream(okay)));
    }

    @Test
    public void aFailedHandshakeClosesTheSocket() throws Exception {
        // Loopback, with a free port and a backlog of one, for the single client under test.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread peer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    // Reads the client's first message and the six bytes after it, then answers
                    // with a message the client does not accept during its handshake.
                    AdbHelper.readMessage(s.getInputStream());
                    s.getInputStream().readNBytes(6);
                    s.getOutputStream().write(AdbHelper.buildMessage(0x59414b4f, 1, 2, new byte[0]));
                    // The 5 s timeout makes the read below fail rather than hang if the client
                    // never closes, and that failure sets peerSawClose to false.
                    s.setSoTimeout(5000);
                    // A read of -1 means the client closed its end.
                    peerSawClose = s.getInputStream().read() == -1;
                } catch (IOException e) {
                    peerSawClose = false;
                }
            });
            peer.start();
            assertThrows(ProtocolException.class, () -> new AdbConnection("127.0.0.1", server.getLocalPort()));
            // The peer thread is joined first, so its final value is the one checked.
            peer.join();
            assertTrue(peerSawClose);
        }
    }
}
