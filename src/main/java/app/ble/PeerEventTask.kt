package app.ble

/**
 * Reports a receiver event (kind 0: an evicted link and the reason) to the UI.
 */
class PeerEventTask(val server: BleSharingServer, val addr: String, val reason: String, val kind: Int) : Runnable {
    override fun run() {
        if (kind == 0) server.receiverCallback?.invoke(addr, reason)
    }
}
