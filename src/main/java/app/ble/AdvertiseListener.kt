package app.ble

import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings

/**
 * Advertising start results. A failure is retried with the same back-off as retryAdvertising.
 */
class AdvertiseListener(val server: BleSharingServer) : AdvertiseCallback() {
    override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
        server.advStarted = true
        server.advError = null
        server.advFailCount = 0
        server.advTimeoutTask?.let { server.mainHandler.removeCallbacks(it) }
        server.advTimeoutTask = null
        server.log("adv: 广播已启动")
        server.stopCallback?.invoke()
    }

    override fun onStartFailure(errorCode: Int) {
        if (errorCode == ADVERTISE_FAILED_ALREADY_STARTED) {
            server.advStarted = true
            return
        }
        server.advStarted = false
        server.leAdvertiser = null
        server.advError = "广播启动失败（错误码 $errorCode）"
        server.log("adv: ${server.advError}")
        if (!server.running.get()) return
        if (server.advFailCount >= 5) {
            server.mainHandler.post(ToastTask(server, server.advError!!, 3))
            return
        }
        server.advFailCount++
        server.mainHandler.postDelayed(DispatchTask(server, 7), server.advFailCount * 1500L)
    }
}
