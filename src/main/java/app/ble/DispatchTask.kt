package app.ble

import android.bluetooth.BluetoothManager

/**
 * The BLE server's own deferred steps, run on its main handler; kind selects the step.
 */
class DispatchTask(val server: BleSharingServer, val kind: Int) : Runnable {
    override fun run() {
        val s = server
        when (kind) {
            // A link was evicted.
            1 -> {
                BleSharingServer.updateHasClients(s)
                s.peerCallback?.invoke(s.countVerified() > 0)
            }
            // Nudge: restart advertising so that the car can reconnect.
            4 -> if (s.running.get()) {
                s.stopAdvertising()
                s.retryAdvertising()
            }
            // Advertising failed for good: sharing over BLE has stopped.
            6 -> s.stopCallback?.invoke()
            // Retry advertising (back-off, or the service-added fallback of start()).
            7 -> {
                if (s.retryTask === this) s.retryTask = null
                if (s.running.get()) s.retryAdvertising()
            }
            // Set-up on the main thread after construction.
            12 -> if (s.bluetoothAdapter == null) {
                s.bluetoothAdapter = s.context.getSystemService(BluetoothManager::class.java)?.adapter
            }
            // A debug flag was injected: apply it to advertising.
            13 -> {
                s.log("注入: testFlags=${BleSharingServer.testFlags}")
                if (s.running.get()) {
                    s.stopAdvertising()
                    s.retryAdvertising()
                }
            }
            // The health check escalates to a full rebuild of sharing.
            19 -> s.resetCallback?.invoke()
        }
    }
}
