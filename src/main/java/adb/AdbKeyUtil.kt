/*
 * Builds ADB protocol packets, encodes an RSA public key into the base64 struct that ADB devices
 * read, and signs authentication payloads either through JCA or by raising a hand-built PKCS#1
 * v1.5 block to the private exponent. All methods are stateless static helpers. encodePublicKey
 * relies on toFixedLengthBytes to write the modulus and the Montgomery value rr in little-endian
 * order. findAdbInterface picks the USB interface to talk over.
 */
package adb

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.util.Base64
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyPair
import java.security.Signature
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.util.Arrays

/** ADB 组包、公钥编码与签名（Java 端以 AdbKeyUtil.xxx 静态调用） */
object AdbKeyUtil {

    /** 支持的认证算法：(名称, JCA 签名算法名) */
    @JvmField
    val ALGORITHMS = listOf(
        "legacy(DigestInfo{SHA1,token})" to null,          // null 表示没有对应的 JCA 算法名
        "SHA256withRSA" to "SHA256withRSA",
        "SHA1withRSA" to "SHA1withRSA",
    )

    /**
     * 构建 ADB 协议包头
     * ADB 协议帧格式：command(4) + arg0(4) + arg1(4) + payload_len(4) + checksum(4) + magic(4)
     * checksum = sum(payload 各字节)
     * magic = ~command
     * 所有整数字段均为 little-endian
     */
    @JvmStatic
    fun buildPacket(command: Int, arg0: Int, arg1: Int, payload: ByteArray): ByteArray {
        // The header is six 4-byte ints (24 bytes) followed by the payload, so a 2-byte payload
        // gives a 26-byte array.
        val buf = ByteBuffer.allocate(24 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
        buf.putInt(command)
        buf.putInt(arg0)
        buf.putInt(arg1)
        buf.putInt(payload.size)
        // Each byte is masked with 0xFF so it is summed as unsigned: bytes 0x01 and 0xFF give 1 +
        // 255 = 256, not 0. The Int sum wraps silently on overflow.
        val checksum = payload.fold(0) { acc, b -> acc + (b.toInt() and 0xFF) }
        buf.putInt(checksum)
        // The magic is the bitwise NOT of the command, for example command 1 gives 0xFFFFFFFE.
        buf.putInt(command.inv())
        buf.put(payload)
        return buf.array()
    }

    /**
     * 生成 ADB 格式的公钥字节（base64 编码 + 签名后缀）
     */
    @JvmStatic
    fun encodePublicKey(keyPair: KeyPair): ByteArray {
        val publicKey = keyPair.public as RSAPublicKey
        val n = publicKey.modulus
        val e = publicKey.publicExponent
        val nBits = n.bitLength()
        // For a 2048-bit modulus, nWords is 64 and nBytes is 256, so the struct below is 4 + 4 +
        // 256 + 256 + 4 = 524 bytes.
        val nWords = nBits / 32
        val nBytes = nBits / 8

        // n0inv = -n^{-1} mod 2^32
        val r32 = BigInteger.ONE.shiftLeft(32)
        // modInverse needs n to be odd, which an RSA modulus is. The result is below 2^32, so
        // toInt at the putInt call keeps all of its bits.
        val n0inv = n.modInverse(r32).negate().mod(r32)

        // rr = 2^(nBits*2) mod n
        val rr = BigInteger.ONE.shiftLeft(nBits * 2).mod(n)

        val structBuf = ByteBuffer.allocate(4 + 4 + nBytes + nBytes + 4)
            .order(ByteOrder.LITTLE_ENDIAN)
        structBuf.putInt(nWords)
        structBuf.putInt(n0inv.toInt())
        structBuf.put(toFixedLengthBytes(nBytes, n))
        structBuf.put(toFixedLengthBytes(nBytes, rr))
        // Only the low 32 bits of the exponent are written; the usual 65537 fits.
        structBuf.putInt(e.toInt())

        // ADB format: base64(struct) + " " + adb_keyname + "\x00"
        return "${Base64.encodeToString(structBuf.array(), Base64.NO_WRAP)} gallarel@toolbox\u0000"
            .toByteArray()
    }

    /**
     * BigInteger 转固定长度小端字节数组
     */
    @JvmStatic
    fun toFixedLengthBytes(length: Int, value: BigInteger): ByteArray {
        // toByteArray is big-endian two's complement and may carry a leading zero sign byte, so a
        // 2048-bit value yields 257 bytes.
        val bytes = value.toByteArray()
        val result = ByteArray(length)
        var srcIdx = bytes.size - 1
        var dstIdx = 0
        // BigInteger.toByteArray() 是大端序，需要逆序写入（小端序）
        while (srcIdx >= 0 && dstIdx < length) {
            // Copying starts from the least significant byte and stops at length, so an extra sign
            // byte is dropped, while a shorter value leaves the high bytes zero.
            result[dstIdx++] = bytes[srcIdx--]
        }
        return result
    }

    /**
     * Scans interfaces in index order and returns the first whose class, subclass and protocol all
     * match. It returns null when none match, so callers must handle absence.
     */
    @JvmStatic
    fun findAdbInterface(dev: UsbDevice): UsbInterface? {
        for (i in 0 until dev.interfaceCount) {
            val iface = dev.getInterface(i)
            if (iface.interfaceClass == 0xFF &&
                iface.interfaceSubclass == 0x42 &&
                iface.interfaceProtocol == 0x01
            ) {
                return iface
            }
        }
        return null
    }

    /**
     * 使用指定算法对 payload 签名
     */
    @JvmStatic
    fun signWithAlgorithm(keyPair: KeyPair, payload: ByteArray, algorithm: String): ByteArray {
        // getInstance throws for an unknown name, so the ALGORITHMS entry with a null JCA name
        // cannot be passed here.
        val signature = Signature.getInstance(algorithm)
        signature.initSign(keyPair.private)
        signature.update(payload)
        return signature.sign()
    }

    /**
     * 以 SHA1 DigestInfo 前缀 + PKCS#1 v1.5 填充，对 payload 做原始 RSA 私钥运算
     */
    @JvmStatic
    fun signPkcs1(keyPair: KeyPair, payload: ByteArray): ByteArray {
        val publicKey = keyPair.public as RSAPublicKey
        // Rounds bits up to whole bytes: 2048 bits gives 256.
        val modulusLength = (publicKey.modulus.bitLength() + 7) / 8
        val digestInfo = byteArrayOf(
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05,
            0x00, 0x04, 0x14
        )
        val paddedData = digestInfo + payload
        // The 11 bytes are the leading 0x00 0x01, at least eight 0xFF, and the zero separator. A
        // 15-byte prefix plus a 20-byte payload is 35 bytes, so the modulus must be at least 46
        // bytes.
        require(paddedData.size + 11 <= modulusLength) { "RSA 密钥长度不足以签名" }
        val rawPayload = ByteArray(modulusLength).apply {
            this[0] = 0
            this[1] = 1
            // With a 256-byte modulus and 35 bytes of data, indices 2..219 become 0xFF, index 220
            // is the 0x00 separator, and the data fills 221..255.
            Arrays.fill(this, 2, modulusLength - paddedData.size - 1, 0xFF.toByte())
            this[modulusLength - paddedData.size - 1] = 0
            System.arraycopy(paddedData, 0, this, modulusLength - paddedData.size, paddedData.size)
        }

        // The sign argument of 1 reads the block as a positive integer even though it starts with
        // zero bytes; raising it to d mod n is the raw RSA private operation.
        val m = BigInteger(1, rawPayload).modPow(
            (keyPair.private as RSAPrivateKey).privateExponent,
            publicKey.modulus
        )
        // The result is below n but may gain a leading sign byte (257 bytes for a 256-byte
        // modulus), which is stripped here.
        val signed = m.toByteArray().let {
            if (it.size > modulusLength) it.copyOfRange(1, it.size) else it
        }
        // Left-pads with zeros to exactly modulusLength, so a 255-byte result is copied starting
        // at offset 1.
        return ByteArray(modulusLength).apply {
            System.arraycopy(signed, 0, this, modulusLength - signed.size, signed.size)
        }
    }
}
