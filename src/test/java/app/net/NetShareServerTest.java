/*
 * Tests the app's LAN WebSocket server by opening raw sockets on loopback, the way a car would.
 * WsClient sends the HTTP upgrade on /gps with a pin or token query and reads the status code and
 * headers; it then reads unmasked text frames from the server and sends masked ones. The tests
 * cover pairing by PIN and the location frames that follow, the lockout after wrong PINs while
 * tokens still reconnect, heartbeats and the dropping of a silent client, a single NSD
 * registration after the network returns, and media commands passed on to a playing session. After
 * each test sharing is stopped and every socket opened by a client is closed.
 */
package app.net;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.nsd.NsdManager;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.SystemClock;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import app.gallarel.net.NetShareUtils;
import app.toolbox.install.SharingManager;
import com.seldanex.provider.GpsApp;
import com.seldanex.provider.MediaNotificationListener;

/** The LAN channel: the car pairs with the app's WebSocket server on loopback and gets its frames. */
@RunWith(RobolectricTestRunner.class)
public class NetShareServerTest {
    /**
     * Under Robolectric the application is GpsApp, and it owns the server under test.
     */
    final GpsApp app = (GpsApp) RuntimeEnvironment.getApplication();
    final NetShareServer server = app.getNetShareServer();
    /**
     * Each client adds itself here, so closeClients reaches it even when a test fails midway.
     */
    final List<WsClient> clients = new ArrayList<>();

    @After
    public void closeClients() throws IOException {
        // SharingManager's state is static, so sharing started by a test is stopped here.
        SharingManager.stop();
        for (WsClient client : clients) {
            // Only the raw socket is closed; no close frame is sent.
            client.socket.close();
        }
    }

    /** A plain WebSocket client, as a car would open it: upgrade on /gps, masked frames out. */
    final class WsClient {
        final Socket socket;
        final InputStream in;
        final OutputStream out;
        final int status;
        final Map<String, String> headers = new HashMap<>();

        WsClient(String query) throws IOException {
            // Connects to the app server's own port.
            socket = new Socket("127.0.0.1", server.port);
            // With a 5 s read timeout, a server that stays silent makes the read throw rather than
            // hang.
            socket.setSoTimeout(5000);
            // Added before the handshake, so a refused connection is closed afterwards too.
            clients.add(this);
            in = socket.getInputStream();
            out = socket.getOutputStream();
            // A fixed Sec-WebSocket-Key; the reply's Sec-WebSocket-Accept is never checked. Header
            // bytes are written as ISO-8859-1.
            out.write(("GET /gps?" + query + " HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(ISO_8859_1));
            StringBuilder head = new StringBuilder();
            int b;
            // Reads one byte at a time up to the blank line, so no byte of a frame sent after the
            // head is used up here; end of stream also stops the loop.
            while (!head.toString().endsWith("\r\n\r\n") && (b = in.read()) >= 0) {
                head.append((char) b);
            }
            String[] lines = head.toString().split("\r\n");
            // The second token of the status line, for example 101 from "HTTP/1.1 101 Switching
            // Protocols", or 403 when the server refuses.
            status = Integer.parseInt(lines[0].split(" ")[1]);
            for (String line : lines) {
                int colon = line.indexOf(':');
                // Lines without a colon, such as the status line, are skipped; names are
                // lower-cased so that lookups such as x-gallarel-token match whatever case the
                // server used.
                if (colon > 0) {
                    headers.put(line.substring(0, colon).toLowerCase(), line.substring(colon + 1).trim());
                }
            }
        }

        /** The next text frame, or null once the server has closed the connection. */
        String readText() throws IOException {
            while (true) {
                int b0 = in.read();
                int b1 = in.read();
                // End of stream in either header byte means the server has closed.
                if (b0 < 0 || b1 < 0) {
                    return null;
                }
                // Server frames are unmasked, so the low seven bits are the length; 126 means a
                // 16-bit length follows, for example 0x01 0x00 giving 256.
                int len = b1 & 0x7f;
                if (len == 126) {
                    len = (in.read() << 8) | in.read();
                }
                byte[] payload = in.readNBytes(len);
                // Only opcode 1, text, is returned; ping, close and other frames are read and
                // dropped, and after a close frame the next read reaches end of stream and gives
                // null.
                if ((b0 & 0x0f) == 1) {
                    return new String(payload, UTF_8);
                }
            }
        }

        /** Reads frames until one of the given type arrives. */
        String read(String type) throws IOException {
            String text;
            do {
                text = readText();
                // If the server closes before the frame arrives, the test fails with this message
                // rather than a NullPointerException.
                assertNotNull("connection closed before a " + type + " frame", text);
            } while (!text.contains("\"type\":\"" + type + "\""));
            return text;
        }

        void send(String text) throws IOException {
            byte[] payload = text.getBytes(UTF_8);
            // Frames from a client must be masked; a fixed mask is enough here.
            byte[] mask = {0x11, 0x22, 0x33, 0x44};
            // 0x81 is a final text frame; the second byte carries the mask bit and a seven-bit
            // length, so this only suits payloads of at most 125 bytes.
            out.write(new byte[]{(byte) 0x81, (byte) (0x80 | payload.length)});
            out.write(mask);
            for (int i = 0; i < payload.length; i++) {
                // The mask repeats every four bytes; for example, byte 5 is XORed with mask[1].
                payload[i] ^= mask[i % 4];
            }
            out.write(payload);
            out.flush();
        }

        boolean closedByServer() throws IOException {
            // Drains the frames sent before the close and returns only at end of stream; if no
            // close comes, the read timeout throws instead.
            while (readText() != null) {
                // frames sent before the close
            }
            return true;
        }
    }

    static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls up to 50 times, 100 ms apart, about 5 s in all, then asserts once more, so a
        // condition still false fails the test.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void carPairsWithThePinAndReceivesTheLocationFrames() throws Exception {
        assertTrue(server.serverRunning);
        // The server's port lies between 8765 and 8769.
        assertTrue(server.port >= 8765 && server.port <= 8769);
        // The permission is granted before sharing starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SharingManager.start(app, null);

        // Pairs with the app's current PIN.
        WsClient car = new WsClient("pin=" + NetShareUtils.getOrCreatePin(app));
        // 101 means the upgrade was accepted.
        assertEquals(101, car.status);
        // A PIN pairing hands out a 32-character hex token, which the next test uses to reconnect.
        assertTrue(car.headers.get("x-gallarel-token").matches("[0-9a-f]{32}"));
        // The device header is the device_id stored in the pairing preferences.
        assertEquals(app.getSharedPreferences("gallarel_pairing", 0).getString("device_id", null), car.headers.get("x-gallarel-device"));
        // The status and the sharing state come first, in either order.
        String greeting = car.readText() + car.readText();
        assertTrue(greeting, greeting.contains("网络通道已连接") && greeting.contains("{\"type\":\"sharing\",\"on\":true}"));

        // A fix from the system's network provider reaches the tracker through the Play services stand-in.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        // Both the time and the elapsed-realtime stamp are set to now.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Runs what is queued on the main looper, so the location callback delivers the fix.
        ShadowLooper.idleMainLooper();

        // Skips frames of other types, such as status or heartbeat, that may come first.
        String frame = car.read("location");
        assertTrue(frame, frame.contains("\"lat\":31.2304"));
        assertTrue(frame, frame.contains("\"lng\":121.4737"));
        // ts carries the fix's own time in milliseconds.
        assertTrue(frame, frame.contains("\"ts\":" + fix.getTime()));
    }

    @Test
    public void wrongPinsLockPairingWhileTokensStillReconnect() throws Exception {
        String pin = NetShareUtils.getOrCreatePin(app);
        // Always differs from the real PIN.
        String wrong = pin.equals("000000") ? "111111" : "000000";
        // A successful pairing first, for its token; this client stays open.
        String token = new WsClient("pin=" + pin).headers.get("x-gallarel-token");

        // Five wrong PINs in a row, each refused with 403 and then closed by the server.
        for (int i = 0; i < 5; i++) {
            WsClient refused = new WsClient("pin=" + wrong);
            assertEquals(403, refused.status);
            assertTrue(refused.closedByServer());
        }
        // After five failures even the right PIN is refused: pairing is locked.
        assertEquals(403, new WsClient("pin=" + pin).status);
        // A well-formed but unknown token is refused as well.
        assertEquals(403, new WsClient("token=" + "ab".repeat(16)).status);

        // The earlier token still connects while pairing is locked.
        WsClient again = new WsClient("token=" + token);
        assertEquals(101, again.status);
        // A token reconnect is given no new token.
        assertNull(again.headers.get("x-gallarel-token"));
        again.read("status");
        // A bye frame makes the server close the connection.
        again.send("{\"type\":\"bye\"}");
        assertTrue(again.closedByServer());
        // Once the bye client has been removed, only the first paired client is left.
        waitUntil(() -> server.clients.size() == 1);
    }

    @Test
    public void serverSendsHeartbeatsAndDropsASilentClient() throws Exception {
        WsClient car = new WsClient("pin=" + NetShareUtils.getOrCreatePin(app));
        // A heartbeat arrives without the client asking for one.
        car.read("heartbeat");
        // The only session open in this test.
        SocketSession session = (SocketSession) server.clients.get(0);
        // Any frame from the car counts as a sign of life.
        session.lastFrameAt = System.currentTimeMillis() - 10_000;
        car.send("{\"type\":\"heartbeat\"}");
        // The server has stamped the heartbeat's arrival.
        waitUntil(() -> System.currentTimeMillis() - session.lastFrameAt < 5_000);

        // Nothing heard from the car for more than 12 s: the next heartbeat round drops it.
        session.lastFrameAt = System.currentTimeMillis() - 12_500;
        assertTrue(car.closedByServer());
        // The dropped session is also removed from the server's list.
        waitUntil(server.clients::isEmpty);
    }

    @Test
    public void networkComingBackLeavesOneNsdRegistration() {
        ShadowNsdManager nsd = shadowOf(app.getSystemService(NsdManager.class));
        // The listener of the current registration.
        NsdRegistrationListener first = server.nsdRegistration;
        assertNotNull(nsd.getRegisteredServiceInfo(first));

        // The default network comes back: the service is registered anew in place of the old one.
        server.networkCallback.onAvailable(app.getSystemService(ConnectivityManager.class).getActiveNetwork());
        // Runs whatever is due on the main looper within the next 7 s.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        // The old registration is gone, and the new one uses the server's port.
        assertNull(nsd.getRegisteredServiceInfo(first));
        assertEquals(server.port, nsd.getRegisteredServiceInfo(server.nsdRegistration).getPort());
    }

    @Test
    public void mediaCommandFromTheCarReachesThePlayingSession() throws Exception {
        // The playing app's session, as the system hands its controller out: it records the transport calls.
        List<String> calls = new CopyOnWriteArrayList<>();
        // A hidden framework interface, so it is loaded by name.
        Class<?> sessionBinder = Class.forName("android.media.session.ISessionController");
        // Records each method's name and returns false, 0, 0L or null, so every call on the
        // session succeeds without doing anything.
        Object player = Proxy.newProxyInstance(sessionBinder.getClassLoader(), new Class<?>[]{sessionBinder}, (p, m, a) -> {
            calls.add(m.getName());
            Class<?> type = m.getReturnType();
            return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
        });
        // A hidden (int, ISessionController) constructor, called by reflection so the token wraps
        // the proxy.
        MediaSession.Token token = ReflectionHelpers.callConstructor(MediaSession.Token.class,
                ClassParameter.from(int.class, 0), ClassParameter.from(sessionBinder, player));
        MediaController controller = new MediaController(app, token);
        // The PLAYING state makes this the session a media command should reach.
        shadowOf(controller).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
        shadowOf(app.getSystemService(MediaSessionManager.class)).addController(controller);
        ComponentName listener = new ComponentName(app, MediaNotificationListener.class);
        // Marks MediaNotificationListener as an enabled notification listener.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", listener.flattenToString());
        // onListenerConnected is called by hand once the service is created.
        Robolectric.buildService(MediaNotificationListener.class).create().get().onListenerConnected();

        WsClient car = new WsClient("pin=" + NetShareUtils.getOrCreatePin(app));
        car.read("status");
        car.send("{\"type\":\"media\",\"cmd\":\"next\"}");
        // The server answers the command with a status frame that names it, NEXT here.
        String answer = car.read("status");
        assertTrue(answer, answer.contains("媒体命令已转发（NEXT）"));
        // The "next" call reached the session's proxy.
        assertTrue(calls.contains("next"));

        // With the listener marked as not connected, commands are no longer passed on.
        MediaNotificationListener.connected = false;
        car.send("{\"type\":\"media\",\"cmd\":\"prev\"}");
        assertTrue(car.read("status").contains("媒体命令未转发"));
        // The prev command never reached the session.
        assertFalse(calls.contains("prev"));
    }
}
