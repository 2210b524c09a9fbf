/*
 * Downloads an update file on a background thread and writes it to targetFile in 64 KiB chunks.
 * Progress runnables are posted to the main handler as the download runs. The connection is stored
 * in the shared connections array so another holder can disconnect it, and the shared cancelled
 * flag is checked before every read. After the stream ends, the byte count and the optional sha256
 * are verified. The task then posts a StepTask carrying either the file (step 9) or the exception
 * (step 10).
 */
package app.update

import android.app.AlertDialog
import android.util.Log
import android.widget.ProgressBar
import android.widget.TextView
import app.license.BaseUrlConfig
import app.tasks.DispatchTask
import app.tasks.StepTask
import app.base.ActivityHost
import app.update.UpdateManager.formatSize
import app.update.UpdateManager.mainHandler
import app.update.UpdateManager.sha256Hex
import com.seldanex.core.license.model.AppVersionInfo
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * 后台下载线程：使用 [HttpURLConnection] 流式写盘，下载百分比变化时回报进度。
 * 支持外部中断（[cancelled] + disconnect）。
 */
class DownloadTask(
    val url: String,
    val connections: Array<HttpURLConnection?>,
    val versionInfo: AppVersionInfo,
    val targetFile: File,
    val cancelled: AtomicBoolean,
    val progressBar: ProgressBar,
    val statusView: TextView,
    val activity: ActivityHost,
    val dialog: AlertDialog
) : Runnable {

    override fun run() {
        try {
            // trimEnd avoids a doubled slash, so a base of "x/" with url "/f" gives "x/f".
            val fullUrl = BaseUrlConfig.getBaseUrl().trimEnd('/') + url
            val conn = URL(fullUrl).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 15_000
            conn.readTimeout = 60_000
            // The connection is published before the blocking responseCode call, so a canceller
            // can disconnect it mid-request; the catch block also uses it to clean up.
            connections[0] = conn

            val code = conn.responseCode
            // Any non-2xx status is thrown and ends up on the failure path below.
            if (code !in 200..299) {
                throw RuntimeException("HTTP $code")
            }

            // contentLengthLong is -1 when the server sends no length, so the size from
            // versionInfo is used instead. If that is also not positive, only byte counts are
            // reported and the length check is skipped.
            val totalLength = conn.contentLengthLong.takeIf { it > 0 } ?: versionInfo.size
            // This is a mutable box; the same object, not a copy of the count, is handed to the
            // posted runnables.
            val received = Ref.LongRef()

            conn.inputStream.use { input ->
                FileOutputStream(targetFile).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    // Starting at -1 makes the first chunk always post, even at 0%.
                    var lastReportPercent = -1
                    var n: Int
                    while (true) {
                        // The flag is only seen between reads; a read that is blocking is
                        // interrupted through the disconnect instead.
                        if (cancelled.get()) {
                            throw RuntimeException("已取消")
                        }
                        n = input.read(buffer)
                        if (n <= 0) break
                        output.write(buffer, 0, n)
                        received.element += n

                        if (totalLength > 0) {
                            // Multiplying before dividing keeps integer precision: 5 MiB of 20 MiB
                            // gives 25. A post happens only when the percent changes, so there are
                            // at most 101 progress posts.
                            val percent = (received.element * 100 / totalLength).toInt()
                            if (percent != lastReportPercent) {
                                lastReportPercent = percent
                                mainHandler.post(
                                    DownloadProgressRunnable(
                                        progressBar, percent,
                                        statusView, received, totalLength
                                    )
                                )
                            }
                        } else {
                            // With no known total, a status update is posted after every chunk.
                            mainHandler.post(DispatchTask(statusView, 16, received))
                        }
                    }
                }
            }

            try {
                conn.disconnect()
            } catch (_: Throwable) {
            }

            // 完整性：服务端声明大小与实收字节数比对。总大小未知时跳过校验。
            if (totalLength > 0 && received.element != totalLength) {
                // Deletes the short file so it is not used, for example when 900 of 1000 bytes
                // arrived.
                targetFile.delete()
                throw RuntimeException(
                    "下载不完整：已收 ${formatSize(received.element)} / ${formatSize(totalLength)}，请重试"
                )
            }

            // 完整性：sha256 校验
            val expected = versionInfo.sha256
            // Verification runs only when a hash is supplied; comparing case-insensitively accepts
            // hex digits in either case.
            if (!expected.isNullOrBlank()) {
                val actual = sha256Hex(targetFile)
                if (!actual.equals(expected, ignoreCase = true)) {
                    targetFile.delete()
                    throw RuntimeException("完整性校验失败（sha256 不匹配）")
                }
            }

            // Success is reported only after both integrity checks pass.
            mainHandler.post(StepTask(activity, targetFile, dialog, 9))
        } catch (e: Throwable) {
            // This also catches the cancellation thrown in the loop, so a cancelled download is
            // reported through the failure step too.
            Log.w("GallaRelUpdate", "下载失败", e)
            try {
                // The slot is still null if the failure happened before the connection was stored.
                connections[0]?.disconnect()
            } catch (_: Throwable) {
            }
            try {
                // Removes any partial file so that a failed or cancelled download leaves nothing
                // behind.
                if (targetFile.exists()) targetFile.delete()
            } catch (_: Throwable) {
            }
            mainHandler.post(StepTask(activity, e, dialog, 10))
        }
    }
}
