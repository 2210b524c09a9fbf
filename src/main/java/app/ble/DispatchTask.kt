package app.ble

import android.bluetooth.BluetoothManager

/**
 * The BLE server's own deferred steps, run on its main handler; kind selects the step.
 */
class DispatchTask(val server: BleSharingServer, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            // A link was evicted.
            1 -> {
                BleSharingServer.updateHasClients(server)
                server.peerCallback?.invoke(server.countVerified() > 0)
            }
            // Nudge: restart advertising so that the car can reconnect.
            4 -> if (server.running.get()) {
                server.stopAdvertising()
                server.retryAdvertising()
            }
            // Advertising failed for good: sharing over BLE has stopped.
            6 -> server.stopCallback?.invoke()
            // Retry advertising (back-off, or the service-added fallback of start()).
            7 -> {
                if (server.retryTask === this) server.retryTask = null
                if (server.running.get()) server.retryAdvertising()
            }
            // Set-up on the main thread after construction.
            12 -> if (server.bluetoothAdapter == null) {
                server.bluetoothAdapter = server.context.getSystemService(BluetoothManager::class.java)?.adapter
            }
            // A debug flag was injected: apply it to advertising.
            13 -> {
                server.log("注入: testFlags=${BleSharingServer.testFlags}")
                if (server.running.get()) {
                    server.stopAdvertising()
                    server.retryAdvertising()
                }
            }
            // The health check escalates to a full rebuild of sharing.
            19 -> server.resetCallback?.invoke()
        }
    }
}
