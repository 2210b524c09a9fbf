package app.ble

import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings

/**
 * Advertising start results. A failure is retried with the same back-off as retryAdvertising.
 */
class AdvertiseListener(val server: BleSharingServer) : AdvertiseCallback() {
    override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
        val s = server
        s.advStarted = true
        s.advError = null
        s.advFailCount = 0
        s.advTimeoutTask?.let { s.mainHandler.removeCallbacks(it) }
        s.advTimeoutTask = null
        s.log("adv: 广播已启动")
        s.stopCallback?.invoke()
    }

    override fun onStartFailure(errorCode: Int) {
        val s = server
        if (errorCode == ADVERTISE_FAILED_ALREADY_STARTED) {
            s.advStarted = true
            return
        }
        s.advStarted = false
        s.leAdvertiser = null
        s.advError = "广播启动失败（错误码 $errorCode）"
        s.log("adv: ${s.advError}")
        if (!s.running.get()) return
        if (s.advFailCount >= 5) {
            s.mainHandler.post(ToastTask(s, s.advError!!, 3))
            return
        }
        s.advFailCount++
        s.mainHandler.postDelayed(DispatchTask(s, 7), s.advFailCount * 1500L)
    }
}
