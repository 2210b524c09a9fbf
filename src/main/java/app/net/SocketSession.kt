/*
 * Serves one WebSocket client connection over a raw socket. serve runs on the connection thread:
 * performHandshake reads the HTTP upgrade request, authorizes by a trusted token or a PIN, answers
 * 101, registers the session in server.clients and sends initial sharing and status messages; then
 * the loop feeds socket bytes to the decoder and each decoded frame to onFrame. Every outgoing
 * frame goes through sendFrame under writeLock, either on the caller's thread or on the
 * single-thread sendExecutor used by sendTextAsync. close can be reached from any of these paths
 * and only acts once.
 */
package app.net

import android.content.Context
import android.util.Log
import app.gallarel.net.NetShareUtils
import com.seldanex.core.protocol.NetShareProtocol
import com.seldanex.core.protocol.PairingCodec
import com.seldanex.core.protocol.WsCodec
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.Socket
import java.security.NoSuchAlgorithmException
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * 单个 WebSocket 客户端会话：握手鉴权、处理收到的帧、经单线程发送帧。
 */
class SocketSession(private val server: NetShareServer, private val socket: Socket) {
    /**
     * The "ip=" prefix is part of the string that sendFrame matches against slowClientTarget by
     * substring.
     */
    @JvmField val remoteAddress: String = "ip=" + (socket.inetAddress?.hostAddress ?: "?")

    /**
     * 写线程：单线程，队列容量 1，溢出时交给拒绝处理器。
     */
    private val sendExecutor: ThreadPoolExecutor =
        ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS,
            ArrayBlockingQueue<Runnable>(1),
            NetShareThreadFactory(3),
            DropOldestHandler(this)
        )

    @JvmField @Volatile var droppedFrames = 0L

    /** 当前写操作的开始时间；没有在写时为 0。 */
    @JvmField @Volatile var writeStartTime = 0L

    /**
     * Volatile because the reader loop, sender threads and other callers check it concurrently.
     */
    @Volatile var closed = false
        private set

    /**
     * Null until the 101 response is written, so sendFrame drops frames sent before the handshake
     * finishes.
     */
    private var outputStream: OutputStream? = null

    /**
     * Client-to-server frames must be masked under RFC 6455, hence expectMasked.
     */
    private val frameDecoder = WsCodec.Decoder(expectMasked = true)

    /**
     * Serializes writes from the reader thread (pongs), sendExecutor and server.pushExecutor so
     * bytes of different frames never interleave.
     */
    private val writeLock = Any()

    /** 最近一次收到帧的时间（创建时为连接时间）。 */
    @JvmField @Volatile var lastFrameAt = System.currentTimeMillis()

    fun close(reason: String) {
        if (closed) return
        closed = true
        try { socket.close() } catch (_: Throwable) {}
        try { sendExecutor.shutdownNow() } catch (_: Throwable) {}
        // Removing only when present means the client count listener fires once per session.
        if (server.clients.remove(this)) {
            server.clientCountListener?.onClientCountChanged(server.clients.size)
        }
    }

    /**
     * 处理收到的帧。
     */
    fun onFrame(frame: WsCodec.WsFrame) {
        // Every frame refreshes lastFrameAt, including pings and unknown opcodes.
        lastFrameAt = System.currentTimeMillis()
        when (frame.opcode) {
            WsCodec.OP_TEXT -> {
                // 文本帧
                val text = frame.text
                val type = NetShareProtocol.INSTANCE.messageTypeOf(text)
                // Unrecognized message types fall through silently, as do pong and binary opcodes
                // in the outer when.
                when (type) {
                    NetShareProtocol.MSG_HEARTBEAT -> { /* 心跳：忽略 */ }
                    NetShareProtocol.MSG_MEDIA -> {
                        // Unparseable media commands, or no handler set, are dropped without a
                        // reply.
                        val cmd = NetShareProtocol.INSTANCE.mediaCommandOf(text) ?: return
                        val callback = server.mediaCommandHandler ?: return
                        callback.invoke(cmd)
                    }
                    NetShareProtocol.MSG_BYE -> close("对端 bye")
                }
            }
            WsCodec.OP_PING -> {
                // WS 协议层 ping：回 pong
                sendFrame(WsCodec.OP_PONG, frame.payload, onFailure = null)
            }
            WsCodec.OP_CLOSE -> close("对端 close")
        }
    }

    /**
     * 连接线程的主体：握手，然后读帧直到会话关闭；握手失败或读出错都关闭会话。
     */
    fun serve() {
        try {
            performHandshake()
            val ins = socket.getInputStream()
            val buf = ByteArray(4096)
            while (!closed) {
                val n = ins.read(buf)
                if (n < 0) {
                    close("对端断开")
                    return
                }
                // copyOf(n) passes the decoder only the bytes actually read this time.
                for (f in frameDecoder.feed(buf.copyOf(n))) onFrame(f)
            }
        } catch (t: Throwable) {
            close("连接异常：${t.message}")
        }
    }

    /**
     * 处理握手：读 HTTP 请求，校验路径与 token/PIN，回 101 响应。
     *
     * 失败抛 IOException（让上层 close）。
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun performHandshake() {
        val ins = socket.getInputStream()
        // 读到请求头结束的空行为止
        val headerBuf = ByteArrayOutputStream()
        val tmp = ByteArray(1024)
        while (true) {
            val n = ins.read(tmp)
            if (n < 0) throw IOException("连接在读头阶段断开")
            headerBuf.write(tmp, 0, n)
            // ISO-8859-1 maps each byte to one char, so string indices match byte offsets.
            val s = headerBuf.toString("ISO-8859-1")
            if (s.contains("\r\n\r\n")) break
            // The size check runs after appending, so a header slightly over 8192 bytes can still
            // be accepted if its blank line arrives in the same read.
            if (headerBuf.size() >= 8192) throw IOException("HTTP 头超长")
        }
        val raw = headerBuf.toString("ISO-8859-1")
        val end = raw.indexOf("\r\n\r\n") + 4
        val requestText = raw.substring(0, end)
        val lines = requestText.split("\r\n")
        val requestLine = lines.firstOrNull()?.trim() ?: ""
        // Names are lowercased so the later sec-websocket-key lookup ignores case; with duplicate
        // names the last one wins.
        val headers = lines.drop(1)
            .mapNotNull {
                val idx = it.indexOf(':')
                if (idx <= 0) null
                else it.substring(0, idx).trim().lowercase() to it.substring(idx + 1).trim()
            }
            .toMap()
        // Example: "GET /gps?token=ab&pin=1234 HTTP/1.1" yields path "/gps?token=ab&pin=1234" and
        // params token=ab, pin=1234; values are not URL-decoded.
        val path = requestLine.split(" ").getOrNull(1)
            ?: throw IOException("非法请求行")
        if (!path.startsWith("/gps")) throw IOException("路径不匹配: $path")
        val query = if (path.contains('?')) path.substring(path.indexOf('?') + 1) else ""
        val params = query.split('&').mapNotNull { kv ->
            val idx = kv.indexOf('=')
            if (idx <= 0) null else kv.substring(0, idx) to kv.substring(idx + 1)
        }.toMap()
        val queryToken = params["token"]
        val queryPin = params["pin"]

        val prefs = server.app.getSharedPreferences("gallarel_pairing", Context.MODE_PRIVATE)
        val trusted = if (queryToken != null) {
            prefs.getStringSet("trusted_tokens", emptySet()) ?: emptySet()
        } else null

        val pairedToken: ByteArray?
        val authorized: Boolean = when {
            queryToken != null && trusted != null && trusted.contains(queryToken) -> {
                // 已信任的 token：跳过配对
                pairedToken = null
                true
            }
            queryPin != null -> {
                val now = System.currentTimeMillis()
                // 连续失败 5 次后锁定 60 秒，锁定期间不校验 PIN
                val lockoutOk = now >= server.pinLockedUntil
                val candidate: ByteArray? = if (!lockoutOk) {
                    null
                } else {
                    val ok = NetShareUtils.pairDevice(server.app, queryPin)
                    if (ok == null) {
                        // These counters live on the server, so failures from all connections
                        // share one lockout.
                        server.pinFailCount++
                        if (server.pinFailCount >= 5) {
                            server.pinLockedUntil = now + 60_000L
                            server.pinFailCount = 0
                        }
                    } else {
                        server.pinFailCount = 0
                        server.pinLockedUntil = 0L
                    }
                    ok
                }
                pairedToken = candidate
                candidate != null
            }
            else -> {
                pairedToken = null
                false
            }
        }

        // Throwing after the 403 makes serve close the session.
        if (!authorized) {
            // 回 403 后抛异常
            val out = socket.getOutputStream()
            out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".toByteArray())
            socket.getOutputStream().flush()
            throw IOException("鉴权失败")
        }

        val secKey = headers["sec-websocket-key"]
            ?: throw IOException("缺 Sec-WebSocket-Key")
        // May throw NoSuchAlgorithmException, declared on this method, which serve also turns into
        // close.
        val accept = WsCodec.computeAcceptKey(secKey)

        val out = socket.getOutputStream()
        val sb = StringBuilder()
        sb.append("HTTP/1.1 101 Switching Protocols\r\n")
        sb.append("Upgrade: websocket\r\n")
        sb.append("Connection: Upgrade\r\n")
        sb.append("Sec-WebSocket-Accept: $accept\r\n")
        // 自动配对：第一次 PIN 配对完回传 token 响应头（供下次自动连接）
        if (pairedToken != null) {
            val tokenHex = PairingCodec.tokenToHex(pairedToken)
            sb.append("X-Gallarel-Token: $tokenHex\r\n")
        }
        // 设备 ID：首次生成 UUID 并持久化
        val ctx = server.app
        val deviceIdPrefs = ctx.getSharedPreferences("gallarel_pairing", Context.MODE_PRIVATE)
        // The ID is generated once and then reused for every later connection; apply writes it
        // asynchronously.
        val deviceId = deviceIdPrefs.getString("device_id", null) ?: run {
            val id = UUID.randomUUID().toString()
            deviceIdPrefs.edit().putString("device_id", id).apply()
            id
        }
        sb.append("X-Gallarel-Device: $deviceId\r\n")
        sb.append("\r\n")
        out.write(sb.toString().toByteArray(Charsets.UTF_8))
        out.flush()

        outputStream = out
        // 清除握手读的超时，改为无超时（永久等客户端帧）
        socket.soTimeout = 0
        // The session joins server.clients before the initial messages are sent.
        server.clients.add(this)
        val sharingText = NetShareProtocol.INSTANCE.sharingJson(server.sharingOn)
        // The sharing state goes through pushExecutor while the status below is written
        // synchronously here, so their arrival order is not fixed.
        server.pushExecutor.execute { sendText(sharingText, onFailure = WriteFailureHandler(server, this)) }
        server.clientCountListener?.onClientCountChanged(server.clients.size)

        sendText(NetShareProtocol.INSTANCE.statusJson("网络通道已连接"), onFailure = null)
    }

    // ===== 服务端发送 =====

    /**
     * 同步发一帧（持有写锁）。
     *
     * @param opcode     帧类型
     * @param payload    载荷
     * @param onFailure  写失败时回调；为 null 则关闭会话
     */
    private fun sendFrame(opcode: Int, payload: ByteArray, onFailure: (() -> Unit)?) {
        val out = outputStream ?: return
        val frameBytes = WsCodec.encodeFrame(opcode, payload, false)
        // The lock is held across the write and any injected delay, so one blocked write stalls
        // every other sender on this session.
        synchronized(writeLock) {
            try {
                // 注入: 命中客户端延迟 3000ms 模拟阻塞
                writeStartTime = System.currentTimeMillis()
                val target = NetShareServer.slowClientTarget
                if (target != null && remoteAddress.contains(target)) {
                    Log.w("GallaRelNet", "注入: 慢客户端 $remoteAddress 本次写前阻塞 3000ms")
                    try { Thread.sleep(3000) } catch (_: InterruptedException) {}
                }
                out.write(frameBytes)
                out.flush()

            } catch (e: IOException) {
                val reason = "写失败：${e.message}"
                // Supplying onFailure replaces closing: the session stays open unless the handler
                // closes it.
                if (onFailure != null) onFailure() else close(reason)
            } finally {
                writeStartTime = 0L
            }
        }
    }

    /**
     * Writes on the calling thread and can block it until the lock and socket write complete.
     */
    fun sendText(json: String, onFailure: (() -> Unit)?) {
        sendFrame(WsCodec.OP_TEXT, json.toByteArray(Charsets.UTF_8), onFailure)

    }

    /**
     * 在发送线程上异步发文本帧；会话已关闭时忽略。
     */
    fun sendTextAsync(json: String, onFailure: (() -> Unit)?) {
        if (closed) return
        // Errors from execute, e.g. after shutdownNow, are swallowed, so the text is dropped
        // silently.
        try {
            sendExecutor.execute { sendText(json, onFailure) }
        } catch (_: Throwable) {
        }
    }

}
