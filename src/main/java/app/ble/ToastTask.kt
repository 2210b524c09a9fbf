package app.ble

import android.util.Log

/**
 * Delivers a piece of text from the BLE server; kind selects where it goes.
 */
class ToastTask(val server: BleSharingServer, val text: String, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            // A log line (on the log executor).
            0 -> {
                Log.i("GallaRelBLE", text.trimEnd())
                server.logCallback?.invoke(text)
            }
            // A notice, or the fatal reason advertising stopped for.
            1, 3 -> server.notifyCallback?.invoke(text)
            // A handshake seen off the main thread; text is the address.
            2 -> server.onHandshakeVerified(text)
            // The ACL holder of this address disconnected; its gatt is already closed.
            6 -> {
                server.gattClients.remove(text)
                server.log("aclHolder: ${text.takeLast(5)} 持链连接已断开")
            }
        }
    }
}
