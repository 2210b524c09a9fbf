/*
 * Pure functions build and parse the fixed-size byte frames of the pairing characteristics: a
 * 6-digit ASCII PIN, a one-byte result code, a token-issue response, and token writes tagged with
 * an opcode byte. Every decoder matches an encoder and returns null on any wrong length or prefix
 * instead of throwing, so callers must branch on null. Token frames share the layout
 * [prefix][16-byte token]: the issue response uses prefix 0x00, and token_auth_id appends a
 * 16-byte id. Helpers generate PINs and tokens from an injectable SecureRandom and convert tokens
 * to hex and 16-byte ids to UUID strings.
 */
package com.seldanex.core.protocol

import java.security.SecureRandom

/**
 * 配对安全元特征的字节协议（无协程/平台依赖的纯函数）。
 */
object PairingCodec {
    const val PIN_LENGTH = 6
    const val TOKEN_LENGTH = 16
    const val ID_LENGTH = 16
    const val MAX_ATTEMPTS = 5
    const val LOCK_DURATION_MS = 60_000L

    /**
     * These are the only three codes decodeResult passes through; any other first byte is folded
     * into RESULT_BAD_FORMAT.
     */
    const val RESULT_SUCCESS: Byte = 0x00
    const val RESULT_WRONG_PIN: Byte = 0x01
    const val RESULT_LOCKED: Byte = 0x02
    const val RESULT_BAD_FORMAT: Byte = 0x03

    /** token_issue 响应：前缀字节 0 + token。长度非 17 或首字节非 0 → null。 */
    fun decodeIssuedToken(bytes: ByteArray?): ByteArray? {
        if (bytes == null || bytes.size != 1 + TOKEN_LENGTH) return null
        if (bytes[0] != 0x00.toByte()) return null
        // The token is copied out, so later changes to the input array do not affect the returned
        // token.
        return bytes.copyOfRange(1, bytes.size)
    }

    /** pairing_auth 写入：PIN 必须是 6 位 ASCII 数字，否则 null。 */
    fun encodePin(pin: String): ByteArray? {
        if (pin.length != PIN_LENGTH) return null
        // Checking for digits first guarantees that US_ASCII encoding yields exactly one byte per
        // character, so the frame is always 6 bytes.
        if (!pin.all { it in '0'..'9' }) return null
        return pin.toByteArray(Charsets.US_ASCII)
    }

    /** pairing_auth 写入解析：必须是 6 字节 ASCII 数字，否则 null。 */
    fun decodePin(bytes: ByteArray): String? {
        if (bytes.size != PIN_LENGTH) return null
        // A byte outside ASCII decodes to a non-digit character, so the digit check below rejects
        // it.
        val pin = String(bytes, Charsets.US_ASCII)
        if (!pin.all { it in '0'..'9' }) return null
        return pin
    }

    /** pairing_auth 结果：非法值 → BAD_FORMAT（fail-safe，绝不默认放行）。 */
    fun decodeResult(bytes: ByteArray?): Byte {
        // Only the first byte is read and trailing bytes are ignored, so [0x01, 0x7F] yields
        // RESULT_WRONG_PIN, while a null or empty array yields RESULT_BAD_FORMAT.
        val b = bytes?.firstOrNull() ?: return RESULT_BAD_FORMAT
        return when (b) {
            RESULT_SUCCESS, RESULT_WRONG_PIN, RESULT_LOCKED -> b
            else -> RESULT_BAD_FORMAT
        }
    }

    /** token_auth 写入：[0xA1][token:16]。长度不对 → null（不发非法帧）。 */
    fun encodeTokenWrite(token: ByteArray): ByteArray? {
        if (token.size != TOKEN_LENGTH) return null
        // The result is always 17 bytes, the only length decodeTokenWrite accepts.
        return byteArrayOf(OP_TOKEN) + token
    }

    /** token_auth 写入解析：[0xA1][token:16] → token；长度或前缀不对 → null。 */
    fun decodeTokenWrite(bytes: ByteArray?): ByteArray? {
        if (bytes == null || bytes.size != 1 + TOKEN_LENGTH) return null
        if (bytes[0] != OP_TOKEN) return null
        return bytes.copyOfRange(1, bytes.size)
    }

    /** token_auth_id 写入：[0xA2][token:16][id:16]。长度不对 → null。 */
    fun encodeTokenIdWrite(token: ByteArray, id: ByteArray): ByteArray? {
        if (token.size != TOKEN_LENGTH || id.size != ID_LENGTH) return null
        // The frame is 1 + 16 + 16 = 33 bytes, and the token precedes the id.
        return byteArrayOf(OP_TOKEN_ID) + token + id
    }

    /** token_auth_id 写入解析：[0xA2][token:16][id:16] → (token, id)；长度或前缀不对 → null。 */
    fun decodeTokenIdWrite(bytes: ByteArray?): Pair<ByteArray, ByteArray>? {
        if (bytes == null || bytes.size != 1 + TOKEN_LENGTH + ID_LENGTH) return null
        if (bytes[0] != OP_TOKEN_ID) return null
        val token = bytes.copyOfRange(1, 1 + TOKEN_LENGTH)
        val id = bytes.copyOfRange(1 + TOKEN_LENGTH, bytes.size)
        return token to id
    }

    /** 生成 6 位 PIN（000000~999999，前导零保留）。random 可注入以便单测。 */
    fun generatePin(random: SecureRandom = SecureRandom()): String {
        val sb = StringBuilder(PIN_LENGTH)
        // Adding an Int to '0' yields a Char, and each digit is drawn independently from 0..9, so
        // "000123" is a possible result.
        repeat(PIN_LENGTH) { sb.append('0' + random.nextInt(10)) }
        return sb.toString()
    }

    /** 生成 16 字节 token（SecureRandom）。random 可注入以便单测。 */
    fun generateToken(random: SecureRandom = SecureRandom()): ByteArray {
        val t = ByteArray(TOKEN_LENGTH)
        random.nextBytes(t)
        return t
    }

    /** token 底层小写 hex（32 字符，本地存储/比较用）。 */
    fun tokenToHex(token: ByteArray): String = token.joinToString("") { byteToHex(it) }

    /** hex → token bytes（32 位小写 hex）；非法 → null。 */
    fun tokenFromHex(hex: String): ByteArray? {
        if (hex.length != TOKEN_LENGTH * 2) return null
        // Uppercase is rejected even though Character.digit would accept it, which keeps stored
        // values in the exact lowercase form produced by tokenToHex; for example, "0a" gives hi 0
        // and lo 10, which becomes byte 0x0A.
        if (!hex.all { it in '0'..'9' || it in 'a'..'f' }) return null
        val out = ByteArray(TOKEN_LENGTH)
        for (i in 0 until TOKEN_LENGTH) {
            val hi = Character.digit(hex[i * 2], 16)
            val lo = Character.digit(hex[i * 2 + 1], 16)
            out[i] = ((hi shl 4) or lo).toByte()
        }
        return out
    }

    /** 16 字节 → 小写 UUID 字符串（8-4-4-4-12，大端）。非 16 字节 → null。 */
    fun bytesToUuid(bytes: ByteArray): String? {
        if (bytes.size != 16) return null
        var msb = 0L
        var lsb = 0L
        // Masking with 0xFF stops sign extension: byte 0x80 is -128 as a Long and would otherwise
        // set all upper bits of msb.
        for (i in 0 until 8) msb = (msb shl 8) or (bytes[i].toLong() and 0xFF)
        for (i in 8 until 16) lsb = (lsb shl 8) or (bytes[i].toLong() and 0xFF)
        return java.util.UUID(msb, lsb).toString()
    }

    /** UUID 字符串 → 16 字节（大端）。解析失败 → null。 */
    fun uuidToBytes(uuid: String): ByteArray? {
        // runCatching turns the IllegalArgumentException from UUID.fromString on malformed text
        // into a null result.
        return runCatching {
            val u = java.util.UUID.fromString(uuid)
            val out = ByteArray(16)
            var msb = u.mostSignificantBits
            var lsb = u.leastSignificantBits
            // The loop fills bytes from the least significant end backward, which is the inverse
            // of bytesToUuid, so the two functions round-trip.
            for (i in 7 downTo 0) { out[i] = (msb and 0xFF).toByte(); msb = msb shr 8 }
            for (i in 15 downTo 8) { out[i] = (lsb and 0xFF).toByte(); lsb = lsb shr 8 }
            out
        }.getOrNull()
    }

    /**
     * Java's Formatter prints a negative Byte as its unsigned value, so 0xA1 gives "a1"; every
     * byte becomes exactly two characters, which makes a token 32 characters long.
     */
    private fun byteToHex(b: Byte): String = "%02x".format(b)

    const val OP_TOKEN: Byte = 0xA1.toByte()
    const val OP_TOKEN_ID: Byte = 0xA2.toByte()
}
