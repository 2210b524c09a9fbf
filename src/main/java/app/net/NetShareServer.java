/*
 * Runs the LAN sharing TCP server. startServer binds the first free port in the protocol's range,
 * starts an accept thread, and schedules a 2 s heartbeat sweep and a write-block watchdog. It also
 * advertises the port over NSD with a device id and name, and watches the default network so it
 * can re-advertise when a network comes back. Connected sessions live in clients, which the
 * heartbeat, watchdog and broadcast tasks each copy before iterating. stopServer undoes startup
 * and clears the static instance.
 */
package app.net;

import kotlin.jvm.internal.Intrinsics;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.util.Log;

import app.license.SystemProvider;
import app.media.TaskHandler;
import app.tasks.DispatchTask;
import app.tasks.StringFormatter;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import app.gallarel.net.NetShareUtils;

import com.seldanex.core.protocol.NetShareProtocol;
import com.seldanex.provider.GpsApp;

import com.seldanex.provider.ClientCountListener;

import app.result.Failure;
import kotlin.Lazy;
import kotlin.LazyKt;
import app.result.ResultWrapper;
import kotlin.Unit;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 局域网共享 TCP 服务器，并通过 NSD 广播服务。
 */
public final class NetShareServer {
    public static volatile String slowClientTarget;
    public static volatile boolean framePushDisabled;
    /**
     * Set by startServer. stopServer clears it only if it still points at this server, so it never
     * wipes a newer server's entry.
     */
    public static volatile NetShareServer instance;
    public final GpsApp app;
    /**
     * Holds SocketSession objects. It is copy-on-write, so tasks on several threads can take
     * snapshots without locking.
     */
    public final CopyOnWriteArrayList clients;
    /**
     * Heartbeat, push and watchdog each get their own single-thread executor, so a slow broadcast
     * can't delay heartbeats or the write watchdog.
     */
    public final ScheduledExecutorService heartbeatExecutor;
    public final ScheduledExecutorService pushExecutor;
    public final ScheduledExecutorService watchdogExecutor;
    public ClientCountListener clientCountListener;
    /**
     * How long one pending write may block before the watchdog closes its session. It is also the
     * watchdog's initial delay.
     */
    public final long writeTimeoutMs;
    public NetworkAvailabilityCallback networkCallback;
    public int pinFailCount;
    public NsdRegistrationListener nsdRegistration;
    public TaskHandler mediaCommandHandler;
    /**
     * Built lazily from SystemProvider(3). NetworkAvailabilityCallback casts its value to a
     * Handler and posts delayed re-registrations on it.
     */
    public final Lazy scheduler;
    public volatile boolean serverRunning;
    /**
     * Stays -1 until a socket is bound. restoreRegistration and the network callback treat any
     * value not above 0 as not started.
     */
    public volatile int port;

    public volatile long pinLockedUntil;

    public volatile boolean sharingOn;

    /**
     * While true, restoreRegistration skips NSD re-registration.
     */
    public volatile boolean bleActive;

    private ServerSocket serverSocket;

    public NetShareServer(GpsApp app) {
        this.app = app;
        this.clients = new CopyOnWriteArrayList();
        this.heartbeatExecutor = Executors.newSingleThreadScheduledExecutor(new NetShareThreadFactory(0));
        this.pushExecutor = Executors.newSingleThreadScheduledExecutor(new NetShareThreadFactory(1));
        this.watchdogExecutor = Executors.newSingleThreadScheduledExecutor(new NetShareThreadFactory(2));
        this.writeTimeoutMs = 5000L;
        this.port = -1;
        this.scheduler = LazyKt.lazy(new SystemProvider(3));
    }

    /** 网络恢复后重新注册 NSD 服务；BLE 承载中或服务未启动时跳过。 */
    public static final void restoreRegistration(NetShareServer server, String reason) {
        boolean running = server.serverRunning;
        int currentPort = server.port;
        boolean ble = server.bleActive;
        // All three conditions must hold. Otherwise only a warning carrying reason is logged.
        if (running && currentPort > 0 && !ble) {
            Object result;
            try {
                if (server.nsdRegistration != null) {
                    // The old registration is withdrawn first, so the service stays advertised once.
                    try {
                        ((NsdManager) server.app.getSystemService(Context.NSD_SERVICE)).unregisterService(server.nsdRegistration);
                    } catch (IllegalArgumentException e) {
                    }
                    // Cleared even when unregistering failed. registerNsdService then stores a new
                    // listener.
                    server.nsdRegistration = null;
                }
                server.registerNsdService(server.port);
                result = Unit.INSTANCE;
            } catch (Throwable t) {
                result = NetShareUtils.toFailure(t);
            }
            Throwable error = ResultWrapper.exceptionOf(result);
            if (error != null) {
                StringFormatter.log("nsd: 重新注册失败 ", error.getMessage(), "GallaRelNet");
            }
        } else {
            Log.w("GallaRelNet", "nsd: 跳过网络恢复重注册（BLE 承载中，" + reason + "）");
        }
    }

    public final void broadcastStatus(String text) {
        Intrinsics.checkNotNullParameter(text, "text");
        // With no clients, nothing is built or queued, so status text sent before anyone connects
        // is not kept.
        if (this.clients.isEmpty()) {
            return;
        }
        String statusJson = NetShareProtocol.INSTANCE.statusJson(text);
        // BroadcastTask kind 0 gives each send WriteFailureHandler kind 1, which closes a session
        // whose write failed.
        this.pushExecutor.execute(new BroadcastTask(this, statusJson, 0));
    }

    /** 共享开关变化：记下状态（新客户端握手后收到），并广播给已连接的客户端。 */
    public final void broadcastSharing(boolean on) {
        // Stored before the empty check, so the value is kept even when nobody is connected.
        this.sharingOn = on;
        if (this.clients.isEmpty()) {
            return;
        }
        this.pushExecutor.execute(new BroadcastTask(this, NetShareProtocol.INSTANCE.sharingJson(on), 2));
    }

    /**
     * Advertises port over DNS-SD with TXT attributes for a persisted device id and a URL-encoded
     * display name, and stores the new listener in nsdRegistration. Returns silently when no
     * NsdManager is available.
     */
    public final void registerNsdService(int port) throws UnsupportedEncodingException {
        Context context = this.app;
        Object systemService = context.getSystemService(Context.NSD_SERVICE);
        NsdManager nsdManager;
        if (systemService instanceof NsdManager) {
            nsdManager = (NsdManager) systemService;
        } else {
            nsdManager = null;
        }
        if (nsdManager == null) {
            return;
        }
        // The device id is generated once and saved in the gallarel_pairing preferences, so later
        // registrations advertise the same id.
        String localDeviceId = context.getSharedPreferences("gallarel_pairing", Context.MODE_PRIVATE).getString("device_id", null);
        if (localDeviceId == null) {
            localDeviceId = UUID.randomUUID().toString();
            Intrinsics.checkNotNullExpressionValue(localDeviceId, "toString(...)");
            context.getSharedPreferences("gallarel_pairing", Context.MODE_PRIVATE).edit().putString("device_id", localDeviceId).apply();
        }
        NsdServiceInfo nsdServiceInfo = new NsdServiceInfo();
        nsdServiceInfo.setServiceName(NetShareProtocol.SERVICE_NAME_PREFIX);
        // trimEnd removes trailing dots, so a type such as "_x._tcp." becomes "_x._tcp".
        nsdServiceInfo.setServiceType(StringsKt.trimEnd(NetShareProtocol.SERVICE_TYPE, '.'));
        nsdServiceInfo.setPort(port);
        nsdServiceInfo.setAttribute(NetShareProtocol.TXT_KEY_DEVICE_ID, localDeviceId);
        // 优先使用蓝牙设备名，取不到时退回机型名
        Object deviceName;
        try {
            Object systemService2 = context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothManager bluetoothManager;
            if (systemService2 instanceof BluetoothManager) {
                bluetoothManager = (BluetoothManager) systemService2;
            } else {
                bluetoothManager = null;
            }
            if (bluetoothManager != null) {
                BluetoothAdapter defaultAdapter = bluetoothManager.getAdapter();
                if (defaultAdapter != null) {
                    String name = defaultAdapter.getName();
                    deviceName = name;
                    // A blank name counts as missing, so a name of only spaces also falls back to
                    // the model name.
                    if (deviceName == null || StringsKt.isBlank(name)) {
                        deviceName = null;
                    }
                } else {
                    deviceName = null;
                }
            } else {
                deviceName = null;
            }
        } catch (Throwable t) {
            // Any exception from the Bluetooth lookup, for example a SecurityException when the
            // connect permission is missing, becomes a Failure. The next line treats that as no
            // name.
            deviceName = NetShareUtils.toFailure(t);
        }
        String name = (String) (!(deviceName instanceof Failure) ? deviceName : null);
        if (name == null) {
            name = Build.MODEL;
            Intrinsics.checkNotNullExpressionValue(name, "MODEL");
        }
        // URL-encoding keeps non-ASCII names intact inside the TXT record. For example, "My Phone"
        // is stored as "My+Phone".
        nsdServiceInfo.setAttribute(NetShareProtocol.TXT_KEY_NAME, URLEncoder.encode(name, "UTF-8"));
        // The listener is stored before registerService so that restoreRegistration can unregister
        // it later. It stays stored even if registerService throws, because that exception is
        // swallowed.
        NsdRegistrationListener registrationListener = this.nsdRegistration = new NsdRegistrationListener(this);
        try {
            nsdManager.registerService(nsdServiceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener);
        } catch (Exception e) {
        }
    }

    public final boolean startServer() throws UnsupportedEncodingException {
        // Calling this again while the server runs does nothing and reports success.
        if (this.serverRunning) {
            return true;
        }
        ConnectivityManager connectivityManager = null;
        int port = -1;
        ServerSocket serverSocket = null;
        // 依次尝试 8765 起的 5 个端口
        for (int i = 0; i < NetShareProtocol.PORT_RANGE; i++) {
            port = i + NetShareProtocol.DEFAULT_PORT;
            try {
                serverSocket = new ServerSocket(port);
                break;
            } catch (IOException e) {
                // A bind failure on the fifth try (index 4) returns false. Earlier failures move
                // on to the next port, so a busy 8765 leads to 8766.
                if (i == 4) {
                    return false;
                }
            }
        }
        // Covers the loop ending without a bound socket.
        if (serverSocket == null) {
            return false;
        }
        // State is published before the accept thread and timers start, because the timers and the
        // network callback read serverRunning and port.
        this.serverRunning = true;
        this.serverSocket = serverSocket;
        this.port = port;
        instance = this;
        // DispatchTask kind 12 receives the bound socket. The thread is a daemon, so it doesn't
        // keep the process alive.
        final Thread thread = new Thread(new DispatchTask(this, 12, serverSocket), "NetShareAccept");
        thread.setDaemon(true);
        thread.start();
        ConnectionTask heartbeatTask = new ConnectionTask(this, 0);
        heartbeatExecutor.scheduleAtFixedRate(heartbeatTask, 2000L, 2000L, TimeUnit.MILLISECONDS);
        ConnectionTask watchdogTask = new ConnectionTask(this, 1);
        // The watchdog first runs after writeTimeoutMs (5000 ms), since no write can be overdue
        // sooner. After that it runs every 2 s.
        watchdogExecutor.scheduleAtFixedRate(watchdogTask, this.writeTimeoutMs, 2000L, TimeUnit.MILLISECONDS);
        registerNsdService(port);
        // Registered only when none exists yet, so repeated starts don't stack callbacks.
        if (this.networkCallback == null) {
            Object systemService = this.app.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (systemService instanceof ConnectivityManager) {
                connectivityManager = (ConnectivityManager) systemService;
            }
            if (connectivityManager != null) {
                NetworkAvailabilityCallback networkAvailabilityCallback = this.networkCallback = new NetworkAvailabilityCallback(this);
                Object result;
                try {
                    connectivityManager.registerDefaultNetworkCallback(networkAvailabilityCallback);
                    result = Unit.INSTANCE;
                } catch (Throwable t) {
                    result = NetShareUtils.toFailure(t);
                }
                // A failed registration is ignored apart from reading its message, and startServer
                // still returns true.
                Throwable error = ResultWrapper.exceptionOf(result);
                if (error != null) {
                    error.getMessage();
                }
            }
        }
        return true;
    }

    /** 停止服务：关闭监听端口与全部客户端，停掉定时任务（应用终止时调用）。 */
    public final void stopServer() {
        if (!this.serverRunning) {
            return;
        }
        // Cleared first so that heartbeat and watchdog runs already in progress skip their work
        // and the network callback stops scheduling re-registration.
        this.serverRunning = false;
        try {
            // serverSocket is non-null here, because serverRunning only becomes true after a
            // successful bind.
            this.serverSocket.close();
        } catch (IOException e) {
        }
        for (SocketSession session : (List<SocketSession>) CollectionsKt.toList(this.clients)) {
            session.close("服务停止");
        }
        // shutdownNow interrupts running tasks and drops queued broadcasts, so messages not yet
        // sent are lost.
        this.heartbeatExecutor.shutdownNow();
        this.watchdogExecutor.shutdownNow();
        this.pushExecutor.shutdownNow();
        if (instance == this) {
            instance = null;
        }
    }
}
