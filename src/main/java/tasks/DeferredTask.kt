package tasks

import android.bluetooth.BluetoothGattServer
import android.bluetooth.le.AdvertiseSettings
import app.ble.BleSharingServer

/**
 * A BLE server step posted for later: kind 10 closes a stopped GATT server (arg), kind 11
 * reports advertising as started (arg = the settings) while the test flag noadv keeps it off air.
 */
class DeferredTask(val server: BleSharingServer, val kind: Int, val arg: Any?) : Runnable {
    override fun run() {
        if (kind == 10) {
            runCatching { (arg as BluetoothGattServer?)?.close() }
            if (server.pendingCloseTask === this) server.pendingCloseTask = null
        } else if (kind == 11) {
            server.advertiseCallback.onStartSuccess(arg as AdvertiseSettings)
        }
    }
}
