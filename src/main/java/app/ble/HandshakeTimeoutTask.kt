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
        server.timeoutTasks.remove(addr)
        if (server.handshakeDeadlines.remove(addr) == null || addr in server.verifiedAddrs) return
        server.log("handshake: ${addr.takeLast(5)} ${timeoutMs / 1000}s 内未出示专用标识 → 断开")
        server.blacklistUntil[addr] = SystemClock.elapsedRealtime() + 60_000L
        server.evictDevice(device, "已断开未握手的连接（${addr.takeLast(5)}，${timeoutMs / 1000}s 内未出示专用标识）")
    }
}
