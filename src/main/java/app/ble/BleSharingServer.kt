/*
 * Runs a Bluetooth LE GATT server that shares location frames and channel status with connected
 * receivers, and advertises until a receiver connects. start() opens the server and registers the
 * service, then arms the advertising fallback, watchdog and recovery timers. Connected devices
 * pass through authorisation, a handshake deadline and a notification subscription before pushes
 * reach them. Per-address state lives in plain ordered maps and sets, and the handshake path hands
 * work to the main handler when called off the main looper. stop() and the fatal advertising path
 * tear all of this down, and a repeated stop() returns early once running is false.
 */
package app.ble

import app.media.TaskHandler
import tasks.DeferredTask
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.seldanex.core.protocol.Capability
import com.seldanex.core.protocol.ChannelStatus
import com.seldanex.core.protocol.DeviceInfo
import com.seldanex.core.protocol.GattUuids
import com.seldanex.core.protocol.LocationFrame
import com.seldanex.core.protocol.LocationFrameCodec
import com.seldanex.core.protocol.PairingCodec
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class BleSharingServer(val context: Context) {

    /**
     * Single worker thread; start() never uses it, and stop() and the fatal advertising path shut
     * it down with shutdownNow, dropping any queued work.
     */
    val ioExecutor = Executors.newSingleThreadExecutor()
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    @JvmField
    val running = AtomicBoolean(false)
    @JvmField
    val sequence = AtomicLong(0L)

    // Only the constructing thread gets a formatter; other threads log without a timestamp.
    val dateFormatHolder = ThreadLocal<SimpleDateFormat>().apply { set(SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.CHINA)) }

    val throttle: kotlin.Lazy<Any?> = kotlin.lazy { Any() }
    /**
     * A single thread, so log lines are handled in the order log() submits them.
     */
    val logExecutor = Executors.newSingleThreadExecutor()
    val lock = Any()

    /**
     * Registers in a weakly held set, so a discarded instance can drop out of it without calling
     * stop(). The shared task handler is a companion field, so the most recently constructed
     * instance replaces any earlier one.
     */
    init {
        liveInstances.add(this)
        sharedTaskHandler = TaskHandler(14, this)
        mainHandler.post(DispatchTask(this, 12))
    }

    @JvmField
    var peerCallback: ((Boolean) -> Unit)? = null
    @JvmField
    var receiverCallback: ((String, String) -> Unit)? = null
    @JvmField
    var resetCallback: (() -> Unit)? = null
    @JvmField
    var hasClientsCallback: ((Boolean) -> Unit)? = null
    @JvmField
    var subscribedCallback: (() -> Unit)? = null
    @JvmField
    var connectionErrorCallback: ((String, Int) -> Unit)? = null
    @JvmField
    var statusCallback: ((String) -> Unit)? = null
    @JvmField
    var stopCallback: (() -> Unit)? = null
    @JvmField
    var dataCallback: ((ByteArray) -> Unit)? = null
    @JvmField
    var notifyCallback: ((String) -> Unit)? = null
    @JvmField
    var logCallback: ((String) -> Unit)? = null

    @JvmField
    var networkChannelActive = false

    var bluetoothAdapter: BluetoothAdapter? = null

    @JvmField
    var gattServer: BluetoothGattServer? = null

    var leAdvertiser: BluetoothLeAdvertiser? = null

    var pendingCloseTask: DeferredTask? = null

    var locationChar: BluetoothGattCharacteristic? = null

    var statusChar: BluetoothGattCharacteristic? = null

    /**
     * Devices currently treated as linked, in connection order. evictDevice and stop() remove
     * them, and a non-empty set stops startAdvertising from advertising.
     */
    @JvmField
    val bleDevices = LinkedHashSet<BluetoothDevice>()

    /**
     * Connection start per address in elapsedRealtime milliseconds; evictStaleLinks skips
     * addresses with no entry.
     */
    @JvmField
    val connectTimes = LinkedHashMap<String, Long>()

    /**
     * Last activity per address. evictDevice also stamps it, which keeps a just-evicted link from
     * matching the stale test again.
     */
    @JvmField
    val lastActivityAt = LinkedHashMap<String, Long>()

    /**
     * Addresses that enabled location notifications; only these receive pushes and count towards
     * hasClients.
     */
    @JvmField
    val subscribed = LinkedHashSet<String>()

    /**
     * Negotiated MTU per address; notifyDevice falls back to defaultMtu when a device has no
     * entry.
     */
    @JvmField
    val mtuByAddress = LinkedHashMap<String, Int>()

    /**
     * Default ATT MTU of 23 bytes, which leaves 20 bytes of notification payload.
     */
    val defaultMtu = 23

    /**
     * Consecutive rejected notifications per address; a success resets it to 0 and an eviction
     * removes it.
     */
    val notifyFailCount = LinkedHashMap<String, Int>()

    /**
     * Time of the last eviction per address; evictDevice ignores further evictions of that address
     * for 10 seconds.
     */
    val evictCooldown = LinkedHashMap<String, Long>()

    /**
     * Client-side GATT connections opened back to verified devices; disconnectGatt is the only
     * place they are closed.
     */
    val gattClients = LinkedHashMap<String, BluetoothGatt>()

    @JvmField
    @Volatile var advStarted = false

    var serviceAddRetries = 0

    var advFailCount = 0

    var duration = 0L

    var otherEchoSecs = 0L

    var retryFailCount = 0

    var corpseEvicted = false

    var advTimeoutTask: DispatchTask? = null

    var watchdogTask: WatchdogTask? = null

    @Volatile var watchdogArmed = false

    var retryTask: DispatchTask? = null

    var defaultTicketFailStreak = 0

    /**
     * Registered in start() for bond-state changes, alongside stateReceiver for adapter state
     * changes.
     */
    val bondReceiver = SharingReceiver(this, 0)

    val stateReceiver = SharingReceiver(this, 1)

    val prefs: SharedPreferences = context.getSharedPreferences("gallarel_pairing", Context.MODE_PRIVATE)

    /**
     * Generated once and persisted, so the same PIN is reused on every later run.
     */
    val pairingPin: String = prefs.getString("pairing_pin", null)
        ?: PairingCodec.generatePin().also { prefs.edit().putString("pairing_pin", it).apply() }

    /**
     * Random UUID persisted on first use; advertising and the device-info characteristic both
     * carry it.
     */
    val deviceId: String = prefs.getString("device_id", null)
        ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }

    /**
     * Loaded from a stored set, so after a reload its iteration order, and so which entry
     * addBondedAddress drops first, is whatever that set yields.
     */
    val bondedAddresses = LinkedHashSet<String>(prefs.getStringSet("bonded_addresses", emptySet()) ?: emptySet())

    val trustedTokens = LinkedHashSet<String>(prefs.getStringSet("trusted_tokens", emptySet()) ?: emptySet())

    val pendingCards = LinkedHashMap<String, ByteArray>()

    val cardAddrs = LinkedHashMap<String, String>()

    /**
     * Receiver ids accepted by authorizeDevice when the address maps to one of them;
     * persistReceiverIds saves this set together with idByAddress.
     */
    val trustedReceiverIds = LinkedHashSet<String>(prefs.getStringSet("trusted_receiver_ids", emptySet()) ?: emptySet())

    // Stored as "address=receiverId" entries.
    val idByAddress: LinkedHashMap<String, String> = LinkedHashMap(
        (prefs.getStringSet("receiver_id_by_address", emptySet()) ?: emptySet()).mapNotNull { entry ->
            val parts = entry.split("=", limit = 2)
            // With limit 2, only the first '=' splits, so "A=b=c" becomes A to "b=c"; entries with
            // no '=' are dropped.
            if (parts.size == 2) parts[0] to parts[1] else null
        }.toMap()
    )

    var extFlipCounter = 0

    var lastR5ScanEvictAt = 0L

    @JvmField
    val verifiedAddrs = LinkedHashSet<String>()

    /**
     * An address has an entry only while its handshake is pending; onHandshakeVerified acts only
     * when it removes one.
     */
    @JvmField
    val handshakeDeadlines = LinkedHashMap<String, Long>()

    /**
     * At most one pending timeout per address; scheduleHandshakeTimeout cancels the old task
     * before posting a new one.
     */
    @JvmField
    val timeoutTasks = LinkedHashMap<String, Runnable>()

    val handshakeTokens = LinkedHashMap<String, Any>()

    val pendingChallenges = LinkedHashMap<String, Any>()

    var lastCleanupAt = 0L

    @Volatile var recoveryArmed = false

    var peerCallbackUnused: Unit? = null
        private set

    var hasClients = false

    @Volatile var advError: String? = null

    var recoveryTask: WatchdogTask? = null

    val advertiseCallback = AdvertiseListener(this)

    val gattCallback = GattServerCallbacks(this)

    var serverReady = false

    /** Pairing result per address with its expiry (elapsedRealtime), delivered once on the next read. */
    val pendingAuth = LinkedHashMap<String, Pair<ByteArray, Long>>()

    val pairedAtByAddress = LinkedHashMap<String, Long>()

    var lastHeartbeatLogAt = 0L

    /** Pairing is locked out until this time; pairingFailCount counts consecutive failures. */
    var pairingLockedUntil = 0L

    var pairingFailCount = 0

    /** No advertising restart before this time. */
    @JvmField
    var restartHoldUntil = 0L

    /** Blacklist expiry per address, set when a handshake times out. */
    @JvmField
    val blacklistUntil = LinkedHashMap<String, Long>()

    /** Set once the watchdog has reported a stale subscriber. */
    @JvmField
    @Volatile var staleReported = false

    @JvmField
    var quickCheckCount = 0

    @JvmField
    var rebuildRequested = false

    @JvmField
    var idleSince = 0L

    @JvmField
    var staleCallback: (() -> Unit)? = null

    companion object {
        /**
         * Weak keys and a synchronized wrapper: instances that are no longer referenced can
         * vanish, and adds and removes from different threads are serialised.
         */
        @JvmField
        val liveInstances: MutableSet<BleSharingServer> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))
        @JvmField
        val testFlags: ConcurrentHashMap<String, Any> = ConcurrentHashMap<String, Any>()

        @JvmField
        @Volatile var sharedTaskHandler: TaskHandler? = null

        @Volatile var globalFlag = false

        /**
         * Evicts other links that have been connected for at least 15 seconds, never subscribed
         * and shown no activity since connecting, so a new device at keepAddr can take their
         * place.
         */
        @JvmStatic
        fun evictStaleLinks(s: BleSharingServer, keepAddr: String, cause: String) {
            val now = SystemClock.elapsedRealtime()
            // Iterates over a copy because evictDevice removes entries from bleDevices during the
            // loop.
            s.bleDevices.toList().forEach { d ->
                val addr = d.address
                if (addr == keepAddr) return@forEach
                if (addr in s.subscribed) return@forEach
                val connectedAt = s.connectTimes[addr] ?: return@forEach
                val idle = now - connectedAt
                // For example, connected at 20000 with now at 40000 gives idle 20000, so the link
                // is eligible; at now 30000 it is kept.
                if (idle < 15000L) return@forEach
                val lastActivity = s.lastActivityAt[addr] ?: 0L
                // Activity (or an eviction) stamped after this connection's start means the link was not
                // idle or already handled; a reconnect gets a newer connect time and is eligible again.
                if (lastActivity > connectedAt) return@forEach
                s.evictDevice(
                    d,
                    cause + "并发清理：滞留零交互链 " + addr.takeLast(5) + "（已连 " + idle / 1000 + "s 未订阅未交互）" +
                        "，为 " + keepAddr.takeLast(5) + " 让位",
                )
            }
        }

        /**
         * Grants access in three ways: the address is already bonded, the address maps to a
         * trusted receiver id, or the system reports the device as bonded. The second and third
         * also record the address as bonded.
         */
        @JvmStatic
        fun authorizeDevice(s: BleSharingServer, device: BluetoothDevice): Boolean {
            if (device.address in s.bondedAddresses) return true
            val recvId = s.idByAddress[device.address]
            if (recvId != null && recvId in s.trustedReceiverIds) {
                s.log("授权：" + device.address.takeLast(5) + " → 地址已登记 id=" + recvId.take(8) + "（命中地址映射，免续期往返）")
                s.addBondedAddress(device.address)
                return true
            }
            // Reading bondState can throw, for example without Bluetooth permission; any exception
            // counts as not bonded.
            val system = runCatching { device.bondState == BluetoothDevice.BOND_BONDED }.getOrDefault(false)
            if (system) {
                s.log("授权：" + device.address + " 已系统级配对 → 放行订阅（免 PIN，跨地址漂移稳定）")
                s.addBondedAddress(device.address)
            }
            return system
        }

        @JvmStatic
        fun postNotice(s: BleSharingServer, text: String) {
            s.mainHandler.post(ToastTask(s, text, 1))
        }

        /**
         * On the main looper the handshake is completed at once. From any other thread a ToastTask
         * carrying the address is posted to the main handler, which keeps the plain maps used here
         * off other threads.
         */
        @JvmStatic
        fun dispatchHandshake(s: BleSharingServer, addr: String) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                s.onHandshakeVerified(addr)
            } else {
                s.mainHandler.post(ToastTask(s, addr, 2))
            }
        }

        /**
         * Fires the callback only on a change, so subscriber counts going 1→2 stay silent, while
         * 0→1 fires true and 1→0 fires false.
         */
        @JvmStatic
        fun updateHasClients(s: BleSharingServer) {
            val cur = s.subscribed.isNotEmpty()
            if (cur == s.hasClients) return
            s.hasClients = cur
            s.hasClientsCallback?.invoke(cur)
        }
    }

    // The device must present its dedicated identifier before the deadline, otherwise the timeout task fires.
    fun scheduleHandshakeTimeout(device: BluetoothDevice, timeoutMs: Long) {
        val addr = device.address
        verifiedAddrs.remove(addr)
        handshakeDeadlines[addr] = SystemClock.elapsedRealtime() + timeoutMs
        // Cancels any earlier timeout for the same address so that only the newest deadline can
        // fire.
        timeoutTasks.remove(addr)?.let { mainHandler.removeCallbacks(it) }
        val task = HandshakeTimeoutTask(this, addr, timeoutMs, device)
        timeoutTasks[addr] = task
        mainHandler.postDelayed(task, timeoutMs)
    }

    /**
     * Encodes the persisted deviceId, the phone model, a fixed version string and a capability
     * list holding only the BLE server role.
     */
    fun buildDeviceInfoBytes(): ByteArray {
        val deviceName = Build.MODEL
        val supportedPhases = listOf(Capability.BLE_SERVER)
        return DeviceInfo(deviceId, deviceName, "0.1.0", supportedPhases).toBytes()
    }

    /**
     * Builds one primary service with location, heartbeat, channel-status, device-info and pairing
     * characteristics. It keeps references to the location and status characteristics, which the
     * push methods need and stop() clears.
     */
    fun buildGattService(): BluetoothGattService {
        val service = BluetoothGattService(
            UUID.fromString(GattUuids.SERVICE_GPS_LOCATION),
            BluetoothGattService.SERVICE_TYPE_PRIMARY,
        )
        val location = BluetoothGattCharacteristic(
            UUID.fromString(GattUuids.CHAR_LOCATION_DATA),
            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            0,
        )
        // The CCCD lets a client turn notifications on; the server callbacks then call
        // onNotificationsEnabled.
        location.addDescriptor(
            BluetoothGattDescriptor(UUID.fromString(GattUuids.DESCRIPTOR_CCCD), BluetoothGattDescriptor.PERMISSION_WRITE),
        )
        service.addCharacteristic(location)
        locationChar = location
        service.addCharacteristic(
            BluetoothGattCharacteristic(
                UUID.fromString(GattUuids.CHAR_HEARTBEAT),
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE,
            ),
        )
        val status = BluetoothGattCharacteristic(
            UUID.fromString(GattUuids.CHAR_CHANNEL_STATUS),
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_READ,
        )
        // Starts as BLE_ACTIVE, so a read before any push already reports the BLE channel.
        status.value = ChannelStatus.BLE_ACTIVE.toBytes()
        status.addDescriptor(
            BluetoothGattDescriptor(UUID.fromString(GattUuids.DESCRIPTOR_CCCD), BluetoothGattDescriptor.PERMISSION_WRITE),
        )
        service.addCharacteristic(status)
        statusChar = status
        val info = BluetoothGattCharacteristic(
            UUID.fromString(GattUuids.CHAR_DEVICE_INFO),
            BluetoothGattCharacteristic.PROPERTY_READ,
            BluetoothGattCharacteristic.PERMISSION_READ,
        )
        info.value = buildDeviceInfoBytes()
        service.addCharacteristic(info)
        val control = BluetoothGattCharacteristic(
            UUID.fromString(GattUuids.CHAR_PAIRING),
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE,
            BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE,
        )
        control.value = byteArrayOf(1)
        service.addCharacteristic(control)
        return service
    }

    /**
     * Does nothing when there is no server. Failures are only logged, with the exception class and
     * the last five address characters.
     */
    fun cancelConnection(server: BluetoothGattServer?, device: BluetoothDevice) {
        server ?: return
        val err = runCatching { server.cancelConnection(device) }.exceptionOrNull()
        if (err != null) log("cancelConnection 失败：" + err::class.java.simpleName + "（" + device.address.takeLast(5) + "）")
    }

    /**
     * The timestamp prefix is empty on threads without a formatter. Submission is wrapped because
     * a shut-down executor rejects new work, and lines after shutdown are dropped.
     */
    fun log(msg: String) {
        val prefix = dateFormatHolder.get()?.format(Date()).orEmpty()
        val line = prefix + " " + msg + "\n"
        runCatching { logExecutor.execute(ToastTask(this, line, 0)) }
    }

    fun retryAdvertising() {
        // startAdvertising also returns true when it chooses not to advertise, such as when a link
        // exists or the network channel is active, so those cases reset the failure count too.
        if (startAdvertising()) {
            advFailCount = 0
            return
        }
        if (!running.get()) return
        val attempts = advFailCount
        // Five failed retries end sharing. The counter reaches 5 only after retries with delays of
        // 1.5, 3, 4.5, 6 and 7.5 seconds.
        if (attempts >= 5) {
            log("adv: 广播启动连续失败 $attempts 次（$advError）→ 判定致命")
            mainHandler.post(DispatchTask(this, 6))
            val reason = advError ?: "广播启动失败，已停止共享"
            watchdogTask?.let { mainHandler.removeCallbacks(it) }
            watchdogTask = null
            recoveryTask?.let { mainHandler.removeCallbacks(it) }
            recoveryTask = null
            recoveryArmed = false
            running.set(false)
            stopAdvertising()
            gattServer?.close()
            gattServer = null
            liveInstances.remove(this)
            val unregistered = runCatching { context.unregisterReceiver(bondReceiver) }
            if (unregistered.isFailure) {
                log("致命回收：bondReceiver 已注销（可忽略）")
            }
            runCatching { context.unregisterReceiver(stateReceiver) }
            // A later stop() returns early, so the holding clients, timeouts and executors go here.
            for (task in timeoutTasks.values) mainHandler.removeCallbacks(task)
            timeoutTasks.clear()
            for (addr in gattClients.keys.toList()) disconnectGatt(addr)
            runCatching { ioExecutor.shutdownNow() }
            runCatching { logExecutor.shutdown() }
            mainHandler.post(ToastTask(this, reason, 3))
            return
        }
        val next = attempts + 1
        advFailCount = next
        // The delay grows linearly: with advFailCount 2 the next attempt is number 3, scheduled
        // after 4500 ms.
        val delayMs = next * 1500L
        log("adv: 广播启动失败（$advError）→ ${delayMs}ms 后第 $next/5 次重试")
        mainHandler.postDelayed(DispatchTask(this, 7), delayMs)
    }

    /**
     * Removes the device from every per-link collection, closes both the client and server side of
     * the link, then notifies listeners on the main handler.
     */
    fun evictDevice(device: BluetoothDevice, reason: String) {
        val addr = device.address
        val now = SystemClock.elapsedRealtime()
        // A repeat eviction of the same address within 10 seconds is ignored. For example, an
        // eviction at 100000 followed by another at 105000 does nothing.
        if (now - (evictCooldown[addr] ?: 0L) < 10000L) {
            return
        }
        evictCooldown[addr] = now
        bleDevices.remove(device)
        connectTimes.remove(addr)
        subscribed.remove(addr)
        notifyFailCount.remove(addr)
        lastActivityAt[addr] = now
        disconnectGatt(addr)
        cancelConnection(gattServer, device)
        log("evict: $reason")
        mainHandler.post(PeerEventTask(this, addr, reason, 0))
        mainHandler.post(DispatchTask(this, 1))
        // Losing the last link while running posts a refresh so that advertising can resume.
        if (bleDevices.isEmpty() && running.get()) requestRefresh()
    }

    /**
     * Completes a pending handshake. Without a deadline entry (never scheduled, already verified,
     * or cleared by stop) it only drops the token.
     */
    fun onHandshakeVerified(addr: String) {
        handshakeTokens.remove(addr)
        if (handshakeDeadlines.remove(addr) == null) return
        verifiedAddrs.add(addr)
        timeoutTasks.remove(addr)?.let { mainHandler.removeCallbacks(it) }
        log("handshake: ${addr.takeLast(5)} 已出示专用标识 → 校验通过")
        val d = bleDevices.firstOrNull { it.address == addr }
        if (d != null) {
            val daddr = d.address
            if (daddr !in gattClients) {
                // Opens a client connection back to the verified device over LE with autoConnect
                // off; a null or failed result is only logged.
                val gatt = runCatching {
                    d.connectGatt(context, false, GattStateCallback(this, daddr), BluetoothDevice.TRANSPORT_LE)
                }.getOrNull()
                if (gatt == null) {
                    log("aclHolder: connectGatt 返回 null（无法持链）")
                } else {
                    gattClients[daddr] = gatt
                    log("aclHolder: 已挂载持链连接（${daddr.takeLast(5)}）")
                }
            }
            // A verified link ends advertising even if an earlier path left it running.
            if (advStarted) {
                stopAdvertising()
                log("adv: 标识通过 → 停止广播（兜住重放/竞态路径）")
            }
        }
        // Reports whether any currently linked device is verified, not just this one.
        peerCallback?.invoke(countVerified() > 0)
    }

    fun notifyDevice(server: BluetoothGattServer, device: BluetoothDevice, char: BluetoothGattCharacteristic) {
        val frameLen = char.value?.size ?: 0
        // For example, with the default MTU of 23 a 20-byte frame is sent and a 21-byte frame is
        // skipped. Skipped frames do not change the failure count.
        val mtu = mtuByAddress[device.address] ?: defaultMtu
        // 3 bytes of ATT header per notification
        if (frameLen > mtu - 3) {
            log("mtu: 帧 ${frameLen}B 超过 ${device.address.takeLast(5)} 闸门(MTU=$mtu，需≥${frameLen + 3}) → 跳过推送，避免协议栈拒发/断链")
            return
        }
        // A thrown exception counts as a rejection, the same as a false return.
        val ok = runCatching { server.notifyCharacteristicChanged(device, char, false) }.getOrDefault(false)
        if (ok) {
            notifyFailCount[device.address] = 0
            return
        }
        val n = (notifyFailCount[device.address] ?: 0) + 1
        notifyFailCount[device.address] = n
        // Logs the 1st, 20th, 40th and later multiples of 20 to keep repeated failures from
        // flooding the log.
        if (n == 1 || n % 20 == 0) {
            log("notifyFail: ${device.address.takeLast(5)} 连续第 $n 次被拒")
        }
        if (n == 10) {
            statusCallback?.invoke("⚠ 位置推送被协议栈连续拒绝 $n 次（对端未确认接收，数据可能在静默丢帧）")
        }
        // From 15 failures on, each further rejection tries eviction; the 10-second cooldown in
        // evictDevice limits how often it takes effect.
        if (n >= 15) {
            evictDevice(device, "已清理只发不收的半开连接（${device.address.takeLast(5)}，推送连续被拒 $n 次）")
        }
    }

    /**
     * Encodes only when at least one subscriber is linked, then sends the same characteristic
     * value to each subscribed device in connection order.
     */
    fun pushLocationFrame(frame: LocationFrame) {
        val server = gattServer ?: return
        val char = locationChar ?: return
        val targets = subscribedDevices()
        if (targets.isEmpty()) return
        char.value = LocationFrameCodec.INSTANCE.encode(frame)
        for (dev in targets) notifyDevice(server, dev, char)
    }

    /**
     * A subscribed address only receives data while its device is still in bleDevices.
     */
    fun subscribedDevices(): ArrayList<BluetoothDevice> {
        return bleDevices.filterTo(ArrayList()) { it.address in subscribed }
    }

    /**
     * Writes both sets asynchronously; each map entry is stored as "address=id", the form the
     * idByAddress loader parses.
     */
    fun persistReceiverIds() {
        prefs.edit()
            .putStringSet("trusted_receiver_ids", trustedReceiverIds.toSet())
            .putStringSet(
                "receiver_id_by_address",
                idByAddress.entries.map { "${it.key}=${it.value}" }.toSet(),
            )
            .apply()
    }

    /**
     * Removes the entry first, so a second call for the same address does nothing. Exceptions from
     * disconnect or close are swallowed.
     */
    fun disconnectGatt(addr: String) {
        val g = gattClients.remove(addr) ?: return
        runCatching {
            g.disconnect()
            g.close()
        }
    }

    fun addBondedAddress(addr: String) {
        val bonded = bondedAddresses
        if (!bonded.add(addr)) return
        // Keeps at most 8 addresses by dropping from the front. Re-adding an existing address
        // returns early and does not move it to the back.
        while (bonded.size > 8) {
            val oldest = bonded.firstOrNull() ?: break
            bonded.remove(oldest)
        }
        prefs.edit().putStringSet("bonded_addresses", bonded.toSet()).apply()
    }

    fun requestRefresh() {
        mainHandler.post(DispatchTask(this, 4))
    }

    /**
     * Returns true both when advertising was requested and when it was deliberately skipped; false
     * means it could not start, and advError then holds the reason.
     */
    fun startAdvertising(): Boolean {
        if (networkChannelActive) {
            log("调度: 网络通道在场 → 不启动 BLE 广播（已由网络通道承载）")
            return true
        }
        if (bleDevices.isNotEmpty()) {
            log("调度: 已有 BLE 链路 → 不启动广播")
            return true
        }
        val adapter = bluetoothAdapter ?: return false
        val advertiser = adapter.bluetoothLeAdvertiser
        if (advertiser == null || !adapter.isMultipleAdvertisementSupported) {
            advError = "本机蓝牙芯片不支持 BLE 外设广播，无法作为源端被发现"
            return false
        }
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .setConnectable(true)
            .build()
        // When the id converts, the first 6 bytes go after the magic prefix; otherwise only the
        // prefix is sent.
        val brandFrame = PairingCodec.uuidToBytes(deviceId)
        val brandStub = brandFrame?.copyOfRange(0, 6)
        val manufacturerData = if (brandStub != null) {
            GattUuids.ADV_BRAND_MAGIC + brandStub
        } else GattUuids.ADV_BRAND_MAGIC
        // The primary packet carries only manufacturer data, while the name and service UUID go in
        // the scan response, keeping each within the 31-byte legacy advertising limit.
        val brandData = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .addManufacturerData(GattUuids.ADV_MANUFACTURER_ID, manufacturerData)
            .build()
        val scanResp = AdvertiseData.Builder()
            .setIncludeDeviceName(true)
            .addServiceUuid(ParcelUuid.fromString(GattUuids.SERVICE_GPS_LOCATION))
            .build()
        leAdvertiser = advertiser
        // Cleared before each attempt; stopAdvertising also clears it.
        advStarted = false
        val manufacturerHex = manufacturerData.joinToString("") { "%02X".format(it) }
        log(
            "adv: 主包 MSD(0x" + Integer.toHexString(GattUuids.ADV_MANUFACTURER_ID) + ")=" + manufacturerHex + " 长度=" + manufacturerData.size +
                "B；副包=UUID+设备名",
        )
        var started = true
        try {
            // Test flag: simulate a successful callback with nothing on air.
            if (testFlags["noadv"] == true) {
                log("注入: startAdvertising 被拦截（模拟「回调成功但空口无包」）")
                mainHandler.post(DeferredTask(this, 11, settings))
            } else {
                advertiser.startAdvertising(settings, brandData, scanResp, advertiseCallback)
            }
        } catch (e: SecurityException) {
            advError = "缺少「附近设备」权限，请在系统设置中授予后重试"
            leAdvertiser = null
            started = false
        }
        return started
    }

    /**
     * Removes the instance from the live set even on a repeat call, but the teardown runs only for
     * the call that switches running from true to false.
     */
    fun stop() {
        liveInstances.remove(this)
        if (!running.getAndSet(false)) return
        log("stop: 停止共享")
        retryTask?.let { mainHandler.removeCallbacks(it) }
        retryTask = null
        watchdogTask?.let { mainHandler.removeCallbacks(it) }
        watchdogTask = null
        watchdogArmed = false
        peerCallback = null
        receiverCallback = null
        resetCallback = null
        subscribedCallback = null
        connectionErrorCallback = null
        statusCallback = null
        stopCallback = null
        dataCallback = null
        runCatching { context.unregisterReceiver(bondReceiver) }
        runCatching { context.unregisterReceiver(stateReceiver) }
        recoveryTask?.let { mainHandler.removeCallbacks(it) }
        recoveryTask = null
        recoveryArmed = false
        stopAdvertising()
        // The server is kept in a local so pending connections can still be cancelled after the
        // field is cleared.
        val server = gattServer
        val devices = bleDevices.toList()
        bleDevices.clear()
        connectTimes.clear()
        lastActivityAt.clear()
        subscribed.clear()
        verifiedAddrs.clear()
        handshakeDeadlines.clear()
        for (task in timeoutTasks.values) {
            mainHandler.removeCallbacks(task)
        }
        timeoutTasks.clear()
        handshakeTokens.clear()
        pendingChallenges.clear()
        lastCleanupAt = 0L
        hasClients = false
        mtuByAddress.clear()
        pendingCards.clear()
        cardAddrs.clear()
        pendingAuth.clear()
        for (addr in gattClients.keys.toList()) {
            disconnectGatt(addr)
        }
        gattServer = null
        locationChar = null
        statusChar = null
        for (device in devices) {
            cancelConnection(server, device)
        }
        // The server is closed 2 seconds later by a deferred task, after the connection
        // cancellations above.
        val closeTask = DeferredTask(this, 10, server)
        pendingCloseTask = closeTask
        mainHandler.postDelayed(closeTask, 2000L)
        runCatching { ioExecutor.shutdownNow() }
        runCatching { logExecutor.shutdown() }
        logCallback = null
    }

    /**
     * Stops with the same callback object used to start, and does nothing to the radio when no
     * advertiser is held.
     */
    fun stopAdvertising() {
        advTimeoutTask?.let { mainHandler.removeCallbacks(it) }
        advTimeoutTask = null
        leAdvertiser?.stopAdvertising(advertiseCallback)
        leAdvertiser = null
        advStarted = false
    }

    /**
     * Status goes only to subscribers; with none it returns before changing the characteristic
     * value.
     */
    fun pushChannelStatus(status: ChannelStatus) {
        val server = gattServer ?: return
        val char = statusChar ?: return
        val targets = subscribedDevices()
        if (targets.isEmpty()) return
        char.value = status.toBytes()
        for (dev in targets) notifyDevice(server, dev, char)
    }

    /**
     * Returns true if already running. On failure it resets running and releases anything it
     * registered, either directly or through stop().
     */
    fun start(): Boolean {
        if (running.getAndSet(true)) return true
        val manager = context.getSystemService(BluetoothManager::class.java)
        // The adapter is looked up once and reused across restarts.
        if (bluetoothAdapter == null) bluetoothAdapter = manager?.adapter
        if (manager == null || bluetoothAdapter == null) {
            running.set(false)
            log("start: 本机无蓝牙适配器")
            return false
        }
        // Both receivers are registered as not exported, so only system broadcasts reach them.
        ContextCompat.registerReceiver(context, bondReceiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(context, stateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), ContextCompat.RECEIVER_NOT_EXPORTED)
        idleSince = SystemClock.elapsedRealtime()
        try {
            addServices(gattCallback)
        } catch (e: SecurityException) {
            advError = "缺少「附近设备」权限，请在系统设置中授予后重试"
        }
        // Covers both a permission failure and openGattServer returning null; stop() runs here
        // because running is already true.
        if (gattServer == null) {
            log("start: GATT 服务打开失败（${advError ?: "蓝牙未就绪"}）")
            stop()
            return false
        }
        // Advertising starts on onServiceAdded; this fallback starts it anyway if that never arrives.
        retryTask = DispatchTask(this, 7).also { mainHandler.postDelayed(it, 3000L) }
        // The watchdog starts after 2 seconds and the recovery task after 30 seconds; stop() and
        // the fatal advertising path cancel both.
        watchdogTask = WatchdogTask(this, 1).also { mainHandler.postDelayed(it, 2000L) }
        watchdogArmed = true
        recoveryTask = WatchdogTask(this, 0).also { mainHandler.postDelayed(it, 30000L) }
        recoveryArmed = true
        log("start: GATT 服务已打开 · PIN=$pairingPin · 等待服务注册后广播")
        return true
    }

    /**
     * Reuses an open server or opens one with the given callbacks; if none can be opened, no
     * service is added and gattServer stays null.
     */
    fun addServices(cb: GattServerCallbacks) {
        val s = gattServer ?: context.getSystemService(BluetoothManager::class.java)?.openGattServer(context, cb)?.also { gattServer = it } ?: return
        s.addService(buildGattService())
    }

    fun onServiceAddRetry(retry: Int) {
        log("svcAdded: 注册失败 → 第 $retry/3 次重试")
    }

    /** Any request from a device counts as activity; the watchdogs read it from lastActivityAt. */
    fun touchConnection(addr: String) {
        lastActivityAt[addr] = SystemClock.elapsedRealtime()
    }

    fun onReceiverIdRegistered(addr: String, id: String) {
        statusCallback?.invoke("接收端已登记（${addr.takeLast(5)} · id=${id.take(8)}）")
    }

    fun onTokenIdRenewed() {
        statusCallback?.invoke("接收端凭令牌与设备 id 续期通过")
    }

    fun onTokenRenewed() {
        statusCallback?.invoke("接收端凭令牌续期通过")
    }

    fun onUnauthorizedSubscribe() {
        statusCallback?.invoke("未配对的接收端尝试订阅 · 请在车机端输入配对码")
    }

    /**
     * Pushes BLE_ACTIVE to every subscriber, including this one, right after it subscribes.
     */
    fun onNotificationsEnabled(device: BluetoothDevice) {
        subscribed.add(device.address)
        updateHasClients(this)
        staleReported = false
        log("subscribe: ${device.address.takeLast(5)} 已订阅位置通知")
        pushChannelStatus(ChannelStatus.BLE_ACTIVE)
    }

    fun onSubscribeAccepted() {
        subscribedCallback?.invoke()
    }

    /**
     * Only the subscription ends; the link and its other per-address state remain.
     */
    fun onNotificationsDisabled(device: BluetoothDevice) {
        subscribed.remove(device.address)
        updateHasClients(this)
    }

    /**
     * Stored per address and read by notifyDevice for its frame-size check.
     */
    fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
        mtuByAddress[device.address] = mtu
    }

    /** The LAN channel came up (enabled) or went away: BLE advertising yields to it. */
    class NetChannelTask(val server: BleSharingServer, val enabled: Boolean) : Runnable {
        /**
         * startAdvertising reads networkChannelActive, so later attempts are skipped while it
         * stays true.
         */
        override fun run() {
            server.networkChannelActive = enabled
            if (enabled) {
                server.stopAdvertising()
                server.pushChannelStatus(ChannelStatus.NET_ACTIVE)
            } else if (server.running.get()) {
                server.requestRefresh()
                server.pushChannelStatus(ChannelStatus.BLE_ACTIVE)
            }
        }
    }

    /**
     * Counts only devices still linked; verified addresses without a current link do not count.
     */
    fun countVerified(): Int {
        return bleDevices.count { it.address in verifiedAddrs }
    }
}
