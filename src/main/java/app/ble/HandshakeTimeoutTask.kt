package app.ble

import android.bluetooth.BluetoothDevice
import android.os.SystemClock

/**
 * Fires when a connected device has not shown its dedicated identifier in time: it is blacklisted
 * for a minute and evicted.
 */
class HandshakeTimeoutTask(
    val server: BleSharingServer,
    val addr: String,
    val timeoutMs: Long,
    val device: BluetoothDevice,
) : Runnable {
    override fun run() {
        val s = server
        s.timeoutTasks.remove(addr)
        if (s.handshakeDeadlines.remove(addr) == null || addr in s.verifiedAddrs) return
        s.log("handshake: ${addr.takeLast(5)} ${timeoutMs / 1000}s 内未出示专用标识 → 断开")
        s.blacklistUntil[addr] = SystemClock.elapsedRealtime() + 60_000L
        s.evictDevice(device, "已断开未握手的连接（${addr.takeLast(5)}，${timeoutMs / 1000}s 内未出示专用标识）")
    }
}
