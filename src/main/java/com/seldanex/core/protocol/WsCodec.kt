/*
 * Encodes and decodes WebSocket frames: computeAcceptKey derives the handshake accept value,
 * encodeFrame serialises one unfragmented frame, and Decoder turns arbitrarily split byte chunks
 * into complete messages. Decoder keeps state across feed calls: buf holds bytes that do not yet
 * form a whole frame, while assembled and dataOpcode accumulate a fragmented data message until
 * its final CONT frame. Callers feed chunks in arrival order and call finish when the stream ends.
 * Malformed input surfaces as WsProtocolException, and MAX_PAYLOAD bounds encoded payloads, single
 * decoded frames and reassembled messages.
 */
package com.seldanex.core.protocol

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Base64
import kotlin.random.Random

/**
 * RFC6455 WebSocket 帧编解码（纯函数 + 流式解码器，无协程/IO）。
 *
 * 角色不对称：
 *  - Kotlin 作【客户端】：发出的帧**必须带 MASK**。
 *  - 收到的服务端帧**必须无 MASK**（客户端收到带掩码的帧属协议违规，fail-fast 报错）。
 *
 * 支持：短/中(16bit)/长(64bit)长度、CONT 分片重组、masked 标志校验、控制帧、payload 上限。
 */
object WsCodec {

    /**
     * Decoder raises this exception for malformed input, whereas encodeFrame reports an oversize
     * payload through require's IllegalArgumentException.
     */
    class WsProtocolException(message: String) : Exception(message)

    // opcode（RFC6455 §5.2）
    const val OP_CONT = 0x0
    const val OP_TEXT = 0x1
    const val OP_BINARY = 0x2
    const val OP_CLOSE = 0x8
    const val OP_PING = 0x9
    const val OP_PONG = 0xA

    /**
     * RFC6455 §4.2.2 握手应答 accept 值：Base64(SHA1(clientKey + GUID))。
     * 纯函数、无 IO，可单测确定性。
     */
    fun computeAcceptKey(clientKey: String): String {
        val digest = MessageDigest.getInstance("SHA-1")
        val acc = digest.digest((clientKey + WS_GUID).toByteArray(Charsets.US_ASCII))
        return Base64.getEncoder().encodeToString(acc)
    }

    // RFC6455 §1.3 固定 GUID：与 clientKey 拼接后做 SHA-1
    private const val WS_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"

    /**
     * 编码一帧。FIN=1（Kotlin 发送侧不分片），RSV 全 0（未协商扩展）。
     * @param masked true = 作【客户端】发出的帧必须置 1（4 字节 mask 异或 payload）；
     *               false = 不加掩码。
     */
    fun encodeFrame(
        opcode: Int,
        payload: ByteArray,
        masked: Boolean,
        /** mask key 随机源：默认 Random.Default；测试可注入确定性种子使 mask 确定。 */
        random: Random = Random.Default,
        /** 显式 mask key（4 字节）：非 null 强制使用（测试/对拍用）；null → random.nextBytes 随机填。 */
        mask: ByteArray? = null,
    ): ByteArray {
        require(payload.size <= MAX_PAYLOAD) { "payload 超限: ${payload.size}" }
        // The capacity of 14 covers the largest possible overhead: a 2-byte header, an 8-byte
        // extended length and a 4-byte mask.
        val out = ByteArrayOutputStream(payload.size + 14)
        // 字节 0：FIN(1) + RSV(000) + opcode(4)
        out.write(0x80 or (opcode and 0x0F))
        val maskBit = if (masked) 0x80 else 0x00
        // A 100-byte payload writes a single length byte, and 200 bytes writes 126 followed by
        // 0x00 0xC8. Because MAX_PAYLOAD is 65536, the 64-bit branch only runs for exactly 65536
        // bytes, written as 00 00 00 00 00 01 00 00.
        when {
            payload.size <= 125 -> out.write(maskBit or payload.size)
            payload.size <= 0xFFFF -> {
                out.write(maskBit or 126)
                out.write((payload.size ushr 8) and 0xFF)
                out.write(payload.size and 0xFF)
            }
            else -> {
                out.write(maskBit or 127)
                val len = payload.size.toLong()
                for (k in 7 downTo 0) out.write(((len ushr (k * 8)) and 0xFF).toInt())
            }
        }
        if (masked) {
            // The key is written before the payload, and payload byte k is XORed with key byte k %
            // 4.
            val mask = mask ?: ByteArray(4).also { random.nextBytes(it) }
            out.write(mask)
            for (k in payload.indices) out.write(payload[k].toInt() xor mask[k % 4].toInt())
        } else {
            out.write(payload)
        }
        return out.toByteArray()
    }

    /** 解码出的一帧（已重组分片）。 */
    class WsFrame(val opcode: Int, val payload: ByteArray, val assembled: ByteArray) {
        /**
         * The text is decoded as UTF-8 on every access, and every Decoder construction passes the
         * same array as payload and assembled.
         */
        val text: String get() = String(assembled, Charsets.UTF_8)
        val isText: Boolean get() = opcode == OP_TEXT
    }

    /**
     * 流式解码器：[expectMasked] = 期望收到的方向掩码标志，不符即协议违规。
     * 内部维护分片重组态，帧跨 read 边界安全。
     */
    class Decoder(private val expectMasked: Boolean) {
        /**
         * Holds the bytes received but not yet consumed as complete frames, carried over between
         * feed calls.
         */
        private val buf = ByteArrayOutputStream(4096)
        /**
         * Holds the opcode of the fragmented message in progress, or -1 when no fragmented message
         * is open.
         */
        private var dataOpcode = -1
        private val assembled = ByteArrayOutputStream(4096)

        fun feed(chunk: ByteArray): List<WsFrame> {
            buf.write(chunk)
            // The whole pending buffer is copied and parsed from offset 0, so a frame split across
            // chunks is parsed again from its header.
            val data = buf.toByteArray()
            var pos = 0
            val out = ArrayList<WsFrame>()
            try {
                while (true) {
                    // tryParse returns null when bytes are insufficient; a null frame with a new
                    // position means bytes were consumed without completing a message, for example
                    // a non-final fragment.
                    val parsed = tryParse(data, pos) ?: break
                    pos = parsed.second
                    parsed.first?.let { out.add(it) }
                }
            } finally {
                // 无论正常耗尽（return）还是协议异常（throw），都保留未消费字节保证状态机连续
                buf.reset()
                // When an exception is thrown, pos still marks the end of the last fully parsed
                // frame, so the offending frame's bytes remain in buf.
                if (pos < data.size) buf.write(data, pos, data.size - pos)
            }
            return out
        }

        /** 连接关闭时调用：残留不完整帧字节非空 → 协议错误。 */
        fun finish(): List<WsFrame> {
            if (buf.size() > 0) throw WsProtocolException("连接关闭时仍有 ${buf.size()} 字节未成帧")
            return emptyList()
        }

        // (frame?, newPos) ；null → 数据不足等下个 chunk
        private fun tryParse(data: ByteArray, start: Int): Pair<WsFrame?, Int>? {
            var pos = start
            // Every early null return leaves the caller's position at start, so the header is read
            // again once more bytes arrive.
            if (data.size - pos < 2) return null
            val b0 = data[pos].toInt() and 0xFF
            val b1 = data[pos + 1].toInt() and 0xFF
            val fin = b0 and 0x80 != 0
            val opcode = b0 and 0x0F
            val masked = b1 and 0x80 != 0
            var len = (b1 and 0x7F).toLong()
            pos += 2
            when (len.toInt()) {
                126 -> {
                    if (data.size - pos < 2) return null
                    len = (((data[pos].toInt() and 0xFF) shl 8) or (data[pos + 1].toInt() and 0xFF)).toLong()
                    pos += 2
                }
                127 -> {
                    if (data.size - pos < 8) return null
                    var l = 0L
                    for (k in 0 until 8) l = (l shl 8) or (data[pos + k].toLong() and 0xFF)
                    len = l
                    pos += 8
                }
            }
            // The check len < 0 catches a 64-bit length with its top bit set, and the upper limit
            // also keeps the later len.toInt() conversions exact.
            if (len < 0 || len > MAX_PAYLOAD) throw WsProtocolException("payload 超限: $len")
            val mask: ByteArray? = if (masked) {
                if (data.size - pos < 4) return null
                data.copyOfRange(pos, pos + 4).also { pos += 4 }
            } else null
            // This check runs after the mask is read, so a masked frame that is still missing its
            // key returns null rather than throwing.
            if (masked != expectMasked) {
                throw WsProtocolException(
                    if (masked) "收到不该掩码的帧（客户端帧发到了客户端方向）" else "收到未掩码的客户端帧（RFC6455 §5.1 违规）"
                )
            }
            if (data.size - pos < len) return null
            var pl = data.copyOfRange(pos, pos + len.toInt())
            pos += len.toInt()
            if (mask != null) pl = ByteArray(pl.size) { i -> (pl[i].toInt() xor mask[i % 4].toInt()).toByte() }

            // Opcodes 0x8 through 0xF are returned at once without touching dataOpcode or
            // assembled, so a ping can arrive between the fragments of a message.
            if (opcode >= OP_CLOSE) {
                if (!fin) throw WsProtocolException("控制帧不带 FIN（RFC 违规）")
                return WsFrame(opcode, pl, pl) to pos
            }
            when (opcode) {
                OP_CONT -> {
                    if (dataOpcode == -1) throw WsProtocolException("无开始的 CONT 帧")
                    assembled.write(pl)
                    // The same limit applies to the running total of all fragments, not only to
                    // each individual frame.
                    if (assembled.size() > MAX_PAYLOAD) throw WsProtocolException("重组超限")
                    if (fin) {
                        val whole = assembled.toByteArray()
                        val frame = WsFrame(dataOpcode, whole, whole)
                        // Clearing the fragment state lets the next TEXT or BINARY frame start a
                        // new message.
                        dataOpcode = -1
                        assembled.reset()
                        return frame to pos
                    }
                }
                OP_TEXT, OP_BINARY -> {
                    // A new data frame while a fragmented message is open is rejected, because
                    // fragments of two messages cannot interleave.
                    if (dataOpcode != -1) throw WsProtocolException("分片途中又开新帧")
                    if (fin) return WsFrame(opcode, pl, pl) to pos
                    dataOpcode = opcode
                    assembled.reset()
                    assembled.write(pl)
                }
                else -> throw WsProtocolException("未知 opcode: $opcode")
            }
            // A non-final fragment was consumed, so feed advances past it and keeps looping.
            return null to pos
        }
    }

    // 单帧 payload 及分片重组的长度上限（字节），拒绝畸高长度防止撑爆内存。
    const val MAX_PAYLOAD = 65536
}
