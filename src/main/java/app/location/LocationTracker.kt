/*
 * Tracks location from two sources at once: the fused location client and, when enabled at start,
 * the raw GPS provider, both delivering on the main looper into onLocation. onLocation runs each
 * fix through accuracy, jump, non-GPS-age and speed-consistency filters, updates the stored last
 * position and speed, then builds a LocationFrame. Frames are emitted at most about once every 900
 * ms; a fix arriving sooner only replaces lastFrame and marks it pending, and the 1 s timeout task
 * posted on mainHandler is the path that can flush it. start must precede any fix being accepted,
 * and stop unregisters everything and resets the per-session state.
 */
package app.location

import android.content.Context
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.ble.BleSharingServer
import app.tasks.DispatchTask
import app.media.TaskHandler
import app.gallarel.net.NetShareUtils
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.seldanex.core.protocol.LocationFrame

/**
 * 基于 Google Play Services FusedLocationProviderClient，并行直接监听 LocationManager 的 GPS provider。
 *
 * 收到定位后过滤精度差、跳点和速度不一致的点，再生成 [LocationFrame]，
 * 交给 [bleServer] 并通过 [onFrame] 回调输出。
 */
class LocationTracker(
    context: Context,
    private val bleServer: BleSharingServer? = null
) {
    private val locationClient = LocationServices.getFusedLocationProviderClient(context)
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * The timeout task is posted here, and both location listeners also deliver on the main
     * looper, so emission and flushing run on one thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    var enabled = true

    /** 对外输出：每个通过过滤并发出的定位帧。 */
    var onFrame: ((LocationFrame) -> Unit)? = null
    /** 定位出错时的回调。 */
    var onError: (() -> Unit)? = null

    var running = false

    var gnssStatusCallback: GnssStatus.Callback? = null

    /** 写入定位帧的卫星统计。 */
    var gpsSatellites = 0
    var beidouSatellites = 0
    var glonassSatellites = 0
    var galileoSatellites = 0
    var otherSatellites = 0

    var gnssStatusAt = 0L
    var gnssStatusElapsed = 0L
    var gnssStatusCount = 0
    var startedAt = 0L
    var lastStatusElapsed = 0L

    /** 当前最近一帧，便于外部状态查询。 */
    var lastFrame: LocationFrame? = null
        private set

    /**
     * True while lastFrame holds a built frame that has not yet been pushed to bleServer,
     * NetShareUtils or onFrame.
     */
    var framePending = false

    /**
     * Time of the last emitted fix; fixes with an older or equal time are dropped, which also
     * discards a fix delivered by both sources.
     */
    private var lastFixTime = 0L
    private var lastEmitTime = 0L
    private var seqCounter = 0L

    private var lastElapsedMs = 0L
    var lastFixElapsed = 0L
    /** 上一个被接受的定位的纬度/经度。 */
    private var lastLatitude = 0.0
    private var lastLongitude = 0.0
    private var lastLocationTime = 0L  // 上一个 location 的时间戳，用于计算 Δt
    private var lastAccuracy = 0f
    private var lastSpeed: Double? = null

    /** 丢弃定位的节流时间戳（10 秒一次）。 */
    private var lastRejectElapsed = 0L
    /** 连续收到非 GPS 定位的起始时间；0 表示当前有 GPS。 */
    private var nonGpsSince = 0L
    /** 速度不一致丢弃的节流时间戳（10 秒一次）。 */
    private var lastSpeedRejectElapsed = 0L

    private val fixListener = FusedLocationCallback(this)

    private val providerListener = ForwardingLocationListener(this)

    private val timeoutTask = DispatchTask(21, this)

    /**
     * 开始定位：融合定位、GPS 直连与 GNSS 卫星统计；最后已知位置先当作一次定位送入。
     */
    fun start() {
        if (running) return
        running = true
        startedAt = SystemClock.elapsedRealtime()
        requestLocationUpdates()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                // If registration throws, also never completes the assignment, so
                // gnssStatusCallback stays null and stop has nothing to unregister.
                gnssStatusCallback = GnssSatelliteCallback(this).also { LocationCompat.registerGnssCallback(locationManager, it) }
            } catch (_: Throwable) {}
        }
        locationClient.lastLocation.addOnSuccessListener(TaskHandler(15, this)::invoke)
    }

    /**
     * timeoutTask（kind 21）：发帧停顿 1 秒时，把 900ms 内被压住的最近一帧发出。
     */
    fun flushPendingFrame() {
        val frame = lastFrame ?: return
        // Re-arming at the end only happens after a real flush, so once nothing is pending the
        // timer stops until the next emission.
        if (!running || !framePending) return
        framePending = false
        lastEmitTime = SystemClock.elapsedRealtime()
        bleServer?.pushLocationFrame(frame)
        NetShareUtils.pushFrame(frame)
        onFrame?.invoke(frame)
        mainHandler.postDelayed(timeoutTask, 1000L)
    }

    fun requestLocationUpdates() {
        val lr = LocationRequest.Builder(100, 1000L)
            .setMinUpdateIntervalMillis(1000L)
            .setMaxUpdateDelayMillis(1000L)
            .setMaxUpdateAgeMillis(1000L)
            .setWaitForAccurateLocation(true)
            .build()
        locationClient.requestLocationUpdates(lr, fixListener, Looper.getMainLooper())

        // 直接 LocationManager 监听 GPS_PROVIDER，旁路 FLP 的 WiFi/基站融合。
        try {
            // The GPS listener is added only if the provider is enabled at this moment.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    1000L, 0f, providerListener, Looper.getMainLooper()
                )
            }
        } catch (_: Throwable) { /* 安全兜底 */ }
    }

    private fun noteRejectedFix() {
        val now = SystemClock.elapsedRealtime()
        if (now - lastRejectElapsed < 10000L) return
        lastRejectElapsed = now
    }

    fun onLocation(location: Location) {
        if (!running) return
        if (location.time <= lastFixTime) return
        // A fix without accuracy counts as Float.MAX_VALUE and so always fails both limits below.
        val accuracy = if (location.hasAccuracy()) location.accuracy else Float.MAX_VALUE
        val first = lastLocationTime == 0L
        // 首个定位精度过差直接丢弃
        if (first && accuracy > 200f) {
            noteRejectedFix()
            return
        }
        if (!first && accuracy > 100f) {
            noteRejectedFix()
            return
        }
        if (!first) {
            // 与上一点的推算速度过大且精度没有明显变好：视为跳点
            val dist = FloatArray(1)
            Location.distanceBetween(lastLatitude, lastLongitude, location.latitude, location.longitude, dist)
            val dt = (location.time - lastLocationTime) / 1000.0
            if (dt > 0.5) {
                val impliedSpeed = dist[0] / dt
                val prevAccuracy = lastAccuracy
                // Example: 900 m in 10 s is 90 m/s, over 70, so it is rejected unless accuracy
                // more than halved, e.g. previous 40 m and new 15 m (below 20) passes.
                if (impliedSpeed > 70.0 && !(prevAccuracy > 0f && accuracy < prevAccuracy * 0.5f)) {
                    noteRejectedFix()
                    return
                }
            }
        }

        // 最近 60 秒没有 GPS 定位时，非 GPS 来源的定位最多接受 30 秒
        val lastGps = runCatching { locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) }.getOrNull()
        // Example: with no GPS fix in the last 60 s, the first non-GPS fix sets nonGpsSince and
        // later ones pass for 30 s, then are rejected until a recent GPS fix resets the window.
        if (lastGps == null || System.currentTimeMillis() - lastGps.time >= 60000L) {
            if (location.provider != LocationManager.GPS_PROVIDER) {
                val now = System.currentTimeMillis()
                if (nonGpsSince == 0L) nonGpsSince = now
                if (now - nonGpsSince > 30000L) {
                    noteRejectedFix()
                    return
                }
            }
        } else {
            nonGpsSince = 0L
        }

        // 上报速度与位移推算速度明显不一致：丢弃
        if (lastLocationTime != 0L && location.hasSpeed()) {
            val reportedSpeed = location.speed.toDouble()
            val dt = (location.time - lastLocationTime) / 1000.0
            if (dt > 0.5) {
                val dist = FloatArray(1)
                Location.distanceBetween(lastLatitude, lastLongitude, location.latitude, location.longitude, dist)
                val impliedSpeed = dist[0] / dt
                // Example: 20 m in 2 s gives 10 m/s; a reported 2 m/s fails because 10 > 6, and
                // any report under 1 m/s fails once implied speed exceeds 3.
                if (impliedSpeed > 3.0 && (reportedSpeed < 1.0 || impliedSpeed > reportedSpeed * 3.0)) {
                    val now = SystemClock.elapsedRealtime()
                    if (now - lastSpeedRejectElapsed >= 10000L) {
                        lastSpeedRejectElapsed = now
                    }
                    return
                }
            }
        }

        // 速度：优先用上报值，其次用位移推算值，再次沿用上一次的速度
        var speed: Double? = null
        // The implied speed is only a fallback: a reported speed below replaces it, and with
        // neither the previous speed is reused, so the first fix without reported speed yields
        // null.
        if (lastLocationTime != 0L) {
            val dt = (location.time - lastLocationTime) / 1000.0
            if (dt > 0.5) {
                val dist = FloatArray(1)
                Location.distanceBetween(lastLatitude, lastLongitude, location.latitude, location.longitude, dist)
                speed = (dist[0] / dt).coerceIn(0.0, 70.0)
            }
        }
        val reportedSpeed = if (location.hasSpeed()) location.speed.toDouble() else null
        if (reportedSpeed == null) {
            if (speed == null) speed = lastSpeed
        } else {
            speed = reportedSpeed
        }
        val clampedSpeed = speed?.coerceIn(0.0, 70.0)
        if (clampedSpeed != null) lastSpeed = clampedSpeed

        lastLatitude = location.latitude
        lastLongitude = location.longitude
        lastLocationTime = location.time
        lastAccuracy = if (location.hasAccuracy()) location.accuracy else Float.MAX_VALUE
        lastFixElapsed = SystemClock.elapsedRealtime()
        val now = SystemClock.elapsedRealtime()
        lastElapsedMs = now
        val prevEmit = lastEmitTime
        // 距上次发出不足 900ms：只更新最近一帧，不对外发出
        if (prevEmit > 0L && now - prevEmit < 900L) {
            framePending = true
            lastFrame = NetShareUtils.buildLocationFrame(
                location, nextSequence(), now, clampedSpeed,
                gpsSatellites, beidouSatellites, glonassSatellites, galileoSatellites, otherSatellites,
                location.time
            )
            return
        }
        // lastFixTime advances only for emitted frames, so a pending fix does not block later
        // fixes with the same timestamp.
        lastFixTime = location.time
        lastEmitTime = now
        val frame = NetShareUtils.buildLocationFrame(
            location, nextSequence(), now, clampedSpeed,
            gpsSatellites, beidouSatellites, glonassSatellites, galileoSatellites, otherSatellites,
            location.time
        )
        lastFrame = frame
        framePending = false
        bleServer?.pushLocationFrame(frame)
        NetShareUtils.pushFrame(frame)
        onFrame?.invoke(frame)
        // Cancelling before re-posting keeps at most one timeout queued.
        mainHandler.removeCallbacks(timeoutTask)
        if (running) {
            mainHandler.postDelayed(timeoutTask, 1000L)
        }
    }

    /**
     * Each removal has its own try so a failure removing the fused listener still removes the GPS
     * one.
     */
    private fun stopUpdates() = try { locationClient.removeLocationUpdates(fixListener) } catch (_: Throwable) {}.let { try { locationManager.removeUpdates(providerListener) } catch (_: Throwable) {} }


    private fun nextSequence(): Long {
        return if (bleServer != null) {
            // With a bleServer, numbering shares its counter, so sequences stay unique across
            // both outputs.
            bleServer.sequence.incrementAndGet()
        } else {
            seqCounter++
            seqCounter
        }
    }

    fun stop() {
        if (!running) return
        running = false
        mainHandler.removeCallbacks(timeoutTask)
        stopUpdates()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try { gnssStatusCallback?.let { locationManager.unregisterGnssStatusCallback(it) } } catch (_: Throwable) {}
            gnssStatusCallback = null
        }
        // 重置状态，下次 start 从头开始
        gpsSatellites = 0
        beidouSatellites = 0
        glonassSatellites = 0
        galileoSatellites = 0
        otherSatellites = 0
        lastFrame = null
        lastFixTime = 0L
        lastEmitTime = 0L
        lastElapsedMs = 0L
        lastFixElapsed = 0L
        framePending = false
        lastLatitude = 0.0
        lastLongitude = 0.0
        lastLocationTime = 0L
        lastAccuracy = 0f
        nonGpsSince = 0L
        lastSpeed = null
        gnssStatusAt = 0L
        gnssStatusElapsed = 0L
        gnssStatusCount = 0
    }
}
