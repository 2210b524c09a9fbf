/*
 * Robolectric tests that drive SharingManager and its BleSharingServer the way a car would, by
 * calling the server's GATT callback directly: connect, write the PIN to the pairing
 * characteristic, read the pairing result back, write the CCCD, then look for location frames.
 * startSharing swaps the server's binder for a dynamic proxy, so each sendNotification call lands
 * in notified. framesNotifiedTo then decodes those calls per device address. Other tests cover
 * eviction of a silent device, teardown when advertising never starts, and rebuilds after
 * Bluetooth comes back or a health check escalates, both stopped by the missing licence.
 * SharingManager keeps its state in static fields, so each test stops it afterwards.
 */
package app.toolbox.install;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.seldanex.core.license.ui.PurchaseGuideActivity;
import com.seldanex.core.protocol.LocationFrame;
import com.seldanex.core.protocol.LocationFrameCodec;
import com.seldanex.core.protocol.PairingCodec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.ble.BleSharingServer;
import app.gallarel.net.NetShareUtils;

/** Sharing over BLE: the car connects to the GATT server, pairs, subscribes and gets location frames. */
@RunWith(RobolectricTestRunner.class)
public class SharingManagerTest {
    /**
     * The characteristics below are all looked up under this service; a missing service makes
     * characteristic() throw a NullPointerException.
     */
    static final UUID SERVICE = UUID.fromString("1b0e0001-7d3b-4f2a-9e8c-1234567890ab");
    static final UUID LOCATION = UUID.fromString("1b0e0002-7d3b-4f2a-9e8c-1234567890ab");
    static final UUID PAIRING = UUID.fromString("1b0e0006-7d3b-4f2a-9e8c-1234567890ab");
    /**
     * Standard Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE
     * to it is how the car subscribes to LOCATION.
     */
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Status phases and error reasons go into this one list, so entries are not told apart by
     * kind.
     */
    final List<String> statuses = new ArrayList<>();
    /**
     * One entry per frame the manager hands to the sink, which lets tests count accepted fixes
     * apart from BLE notifications.
     */
    final List<LocationFrame> frames = new ArrayList<>();
    /** Notifications the GATT server hands to the Bluetooth stack: address and value. */
    final List<Object[]> notified = new ArrayList<>();
    /**
     * Kept so tests can switch Bluetooth or advertisement support after setup, before or during
     * sharing.
     */
    BluetoothAdapter adapter;

    /**
     * Records what the manager reports; resetConnection is ignored here.
     */
    final ShareCallbacks sink = new ShareCallbacks() {
        public void showStatus(String phase) { statuses.add(phase); }
        public void showError(String reason) { statuses.add(reason); }
        public void resetConnection() { }
        public void sendFrame(LocationFrame frame) { frames.add(frame); }
    };

    @Before
    public void bluetoothOn() {
        // Fine location permission and an enabled GPS provider let the manager receive simulated
        // fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // An enabled adapter with multi-advertisement support lets advertising start; one test
        // turns support off before starting.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
    }

    @After
    public void stopSharing() {
        // Clears the static server and flags, which would otherwise leak into the next test.
        SharingManager.stop();
    }

    /** Starts sharing and catches what the server notifies (Robolectric's stack drops notifications). */
    BleSharingServer startSharing() {
        SharingManager.start(app, sink);
        // Read straight after start, so the server must exist synchronously once start returns.
        BleSharingServer server = SharingManager.server;
        assertNotNull(server);
        try {
            // The Bluetooth GATT binder interface is hidden, so it is loaded by name through
            // reflection.
            Class<?> gatt = Class.forName("android.bluetooth.IBluetoothGatt");
            Object stack = Proxy.newProxyInstance(gatt.getClassLoader(), new Class<?>[]{gatt}, (p, m, a) -> {
                if (m.getName().equals("sendNotification")) {
                    // Arguments 1 and 4 are kept as the device address and the notified value;
                    // framesNotifiedTo reads them in that order.
                    notified.add(new Object[]{a[1], a[4]});
                }
                // Every other binder call gets a neutral answer: 0 for int methods, false for
                // boolean ones, null otherwise.
                return m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? Boolean.FALSE : null;
            });
            // These fields are written on the server's BluetoothGattServer so its calls into the
            // stack reach the proxy.
            ReflectionHelpers.setField(server.gattServer, "mService", stack);
            ReflectionHelpers.setField(server.gattServer, "mServerIf", 1);
        } catch (ClassNotFoundException e) {
            // A missing interface class fails the test rather than letting it run without
            // notification capture.
            throw new AssertionError(e);
        }
        return server;
    }

    static BluetoothGattCharacteristic characteristic(BleSharingServer server, UUID uuid) {
        return server.gattServer.getService(SERVICE).getCharacteristic(uuid);
    }

    /** The car connects through the GATT server's callback and writes pairing (PIN) to it. */
    static BluetoothDevice connectAndPair(BleSharingServer server, String address, String pin) {
        BluetoothDevice car = ShadowBluetoothDevice.newInstance(address);
        // Status 0 with new state 2 is a successful connection in Android's constants.
        server.getGattCallback().onConnectionStateChange(car, 0, 2);
        // Lets the server finish the connection work it posts to the main looper before the
        // pairing write arrives.
        ShadowLooper.idleMainLooper();
        // Request id 1, a prepared-write flag of false, responseNeeded true and offset 0; the
        // value is the PIN as PairingCodec encodes it.
        server.getGattCallback().onCharacteristicWriteRequest(car, 1, characteristic(server, PAIRING), false, true, 0,
                PairingCodec.INSTANCE.encodePin(pin));
        return car;
    }

    /** Reads back the pairing result, then writes the CCCD to enable notifications. */
    static byte[] readResultAndSubscribe(BleSharingServer server, BluetoothDevice car) {
        server.getGattCallback().onCharacteristicReadRequest(car, 2, 0, characteristic(server, PAIRING));
        // The shadow server keeps every sendResponse value, so the latest one is the answer to
        // this read.
        List<byte[]> responses = shadowOf(server.gattServer).getResponses();
        byte[] result = responses.get(responses.size() - 1);
        BluetoothGattDescriptor cccd = characteristic(server, LOCATION).getDescriptor(CCCD);
        // Sent even after a refused PIN, so tests can check that the server ignores subscriptions
        // from unpaired devices.
        server.getGattCallback().onDescriptorWriteRequest(car, 3, cccd, false, true, 0, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // Subscription handling runs on the main looper, so subscribed is only current after this
        // idle.
        ShadowLooper.idleMainLooper();
        return result;
    }

    List<LocationFrame> framesNotifiedTo(BluetoothDevice car) {
        List<LocationFrame> out = new ArrayList<>();
        for (Object[] n : notified) {
            // Non-frame notifications decode to null and are skipped along with other devices'
            // entries.
            LocationFrame frame = LocationFrameCodec.INSTANCE.decodeOrNull((byte[]) n[1]);
            if (car.getAddress().equals(n[0]) && frame != null) {
                out.add(frame);
            }
        }
        return out;
    }

    @Test
    public void carPairsSubscribesAndReceivesTheFedLocation() {
        BleSharingServer server = startSharing();
        BluetoothGattService service = server.gattServer.getService(SERVICE);
        // The service is expected to expose exactly five characteristics.
        assertEquals(5, service.getCharacteristics().size());

        BluetoothDevice car = connectAndPair(server, "AA:BB:CC:DD:EE:01", server.getPairingPin());
        // An MTU of 185 is set before subscribing, so the first frame fits in one notification.
        server.getGattCallback().onMtuChanged(car, 185);
        byte[] result = readResultAndSubscribe(server, car);
        // An accepted PIN yields a 17-byte result starting with 0, while a wrong PIN gives the
        // single byte 1 in the next test.
        assertEquals(17, result.length);
        assertEquals(0, result[0]);
        assertTrue(server.subscribed.contains(car.getAddress()));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9042);
        fix.setLongitude(116.4074);
        fix.setAccuracy(5f);
        fix.setBearing(350f);
        fix.setTime(System.currentTimeMillis());
        // Elapsed realtime taken from the shadow clock, so the fix counts as fresh.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Delivers the simulated fix to the manager's listener.
        ShadowLooper.idleMainLooper();

        List<LocationFrame> received = framesNotifiedTo(car);
        assertEquals(1, received.size());
        assertEquals(39.9042, received.get(0).getLatitude(), 1e-6);
        assertEquals(116.4074, received.get(0).getLongitude(), 1e-6);
        assertEquals(350.0, received.get(0).getBearingDegrees(), 1e-6);
        // The same fix reaches the sink once as well as the car once.
        assertEquals(1, frames.size());

        // A later fix worse than 100 m is dropped.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // A copy of the good fix with only accuracy (150 m, above the 100 m limit) and time
        // changed, so accuracy alone decides the drop.
        Location poor = new Location(fix);
        poor.setAccuracy(150f);
        poor.setTime(fix.getTime() + 2000);
        poor.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(poor);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Still the single frame from the first fix, both over BLE and at the sink.
        assertEquals(1, framesNotifiedTo(car).size());
        assertEquals(1, frames.size());
    }

    @Test
    public void pairingAndNotificationRules() {
        BleSharingServer server = startSharing();
        // Built directly and pushed with pushLocationFrame, bypassing the location manager.
        LocationFrame frame = new LocationFrame(1, 1000, 31.2304, 121.4737, 4f, null, null, null, false, 0, 0, 0, 0, 0, 0);

        // A wrong PIN is refused, and so is the subscription of the device that sent it.
        String pin = server.getPairingPin();
        // Picks one of two fixed PINs so the wrong one always differs from the real PIN.
        String wrong = pin.equals("123456") ? "654321" : "123456";
        BluetoothDevice stranger = connectAndPair(server, "AA:BB:CC:DD:EE:02", wrong);
        assertArrayEquals(new byte[]{1}, readResultAndSubscribe(server, stranger));
        // The CCCD write from the refused device must not add it to subscribed.
        assertFalse(server.subscribed.contains(stranger.getAddress()));

        // A paired, subscribed car gets no frame while the MTU (default 23) can't hold it, and
        // gets it once the car has asked for a larger one.
        BluetoothDevice car = connectAndPair(server, "AA:BB:CC:DD:EE:03", pin);
        readResultAndSubscribe(server, car);
        server.pushLocationFrame(frame);
        // At the default MTU of 23 the frame is withheld, not split.
        assertTrue(framesNotifiedTo(car).isEmpty());
        // 46 is large enough for this frame; the change is applied on the main looper.
        server.getGattCallback().onMtuChanged(car, 46);
        ShadowLooper.idleMainLooper();
        server.pushLocationFrame(frame);
        assertEquals(1, framesNotifiedTo(car).size());

        // A token the LAN channel issued while BLE shares stays trusted after the next BLE pairing.
        String lanToken = PairingCodec.INSTANCE.tokenToHex(NetShareUtils.pairDevice(app, pin));
        connectAndPair(server, "AA:BB:CC:DD:EE:05", pin);
        // getStringSet with a null default throws if the set was never written, so this also
        // checks the set exists.
        assertTrue(app.getSharedPreferences("gallarel_pairing", 0).getStringSet("trusted_tokens", null).contains(lanToken));
    }

    @Test
    public void deviceWithoutHandshakeIsEvictedAfterTwentySeconds() {
        BleSharingServer server = startSharing();
        BluetoothDevice silent = ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:04");
        // Connected but never pairs or subscribes.
        server.getGattCallback().onConnectionStateChange(silent, 0, 2);
        ShadowLooper.idleMainLooper();
        assertTrue(server.bleDevices.contains(silent));

        // Advances past the 20-second handshake limit.
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
        assertFalse(server.bleDevices.contains(silent));
        // Eviction both drops the device from bleDevices and cancels its connection through the
        // GATT server.
        assertTrue(shadowOf(server.gattServer).isConnectionCancelled(silent));
        // The evicted address is blocked for a while, keyed by address.
        assertTrue(server.blacklistUntil.containsKey(silent.getAddress()));
    }

    @Test
    public void advertisingThatNeverStartsTearsTheServerDownWhole() {
        // No advertising on this chip: after five retries the server stops for good.
        shadowOf(adapter).setIsMultipleAdvertisementSupported(false);
        BleSharingServer server = startSharing();
        // Thirty seconds of main-looper time are enough for all five advertising retries to run
        // and fail.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertFalse(server.running.get());
        // Teardown also shuts down the I/O executor, so the server cannot be restarted in place.
        assertTrue(server.getIoExecutor().isShutdown());
    }

    @Test
    public void bluetoothOffSuspendsBleAndTheRebuildPassesTheLicenceGate() {
        BleSharingServer first = startSharing();

        shadowOf(adapter).setEnabled(false);
        // The shadow adapter and the broadcast are both set, so the manager sees consistent state
        // whichever it checks.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        ShadowLooper.idleMainLooper();
        assertFalse(first.running.get());
        assertNull(SharingManager.server);
        // A rebuild is queued for when Bluetooth returns, rather than the server being restarted.
        assertTrue(SharingManager.rebuildPending);

        // No licence on this phone: the rebuild 2 s after Bluetooth comes back opens the purchase guide, nothing starts.
        shadowOf(adapter).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // The rebuild is delayed by two seconds after STATE_ON.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(PurchaseGuideActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // With the licence refused, sharing stays off and no server is created.
        assertFalse(SharingManager.sharing);
        assertNull(SharingManager.server);
    }

    @Test
    public void healthCheckEscalationRebuildsBehindTheLicenceGate() {
        // A short name keeps the scan response (name and service UUID) within 31 bytes, so advertising starts.
        adapter.setName("Phone");
        BleSharingServer first = startSharing();

        // Nobody connects: past the quick checks the health check escalates to a rebuild, which the refused
        // licence stops at the purchase guide while the running share goes on.
        ShadowLooper.idleMainLooper(9, TimeUnit.MINUTES);
        assertTrue(first.rebuildRequested);
        assertEquals(PurchaseGuideActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(SharingManager.sharing);
        // The refused rebuild leaves the same server instance running, not a new one.
        assertTrue(SharingManager.server == first && first.running.get());
    }
}
