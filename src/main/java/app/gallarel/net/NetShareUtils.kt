/*
 * Gathers static helpers for the app's network-sharing side. Location frames are built by
 * buildLocationFrame and handed by pushFrame to the share server's push executor as JSON. Pairing
 * checks a stored PIN and records trusted tokens in shared preferences. A length-prefixed Parcel
 * codec pairs startWrite/finishWrite on the write side with readObjectHeader, readSize and the
 * typed readers on the read side. The binary XML and resources.arsc parsers share readStringPool,
 * and the companion's nullable fields cache feature checks and the key pair across calls.
 */
package app.gallarel.net

import android.app.AppOpsManager
import android.content.Context
import android.content.ContextWrapper
import android.location.Location
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.util.Base64
import android.util.Log
import adb.AdbDevice
import app.net.BroadcastTask
import app.net.NetShareServer
import app.resources.ResourceEntry
import app.resources.ResourceTable
import app.result.Failure
import com.seldanex.core.protocol.JsonLocationFrame
import com.seldanex.core.protocol.LocationFrame
import com.seldanex.core.protocol.NetShareProtocolKt
import com.seldanex.core.protocol.PairingCodec
import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.Reader
import java.io.StringWriter
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Collections
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.math.ceil
import kotlin.math.min

/**
 * Every member lives in the companion and needs no instance.
 */
abstract class NetShareUtils {

    companion object {

        /**
         * Null means the watch feature has not been queried yet; isRestrictedWearDevice fills it
         * on first use and reuses it afterwards.
         */
        @JvmField
        var isWatchDevice: Boolean? = null

        /**
         * A lazy cache like isWatchDevice, for the cn.google system feature; it is queried only
         * when the watch and API check has not already decided the result.
         */
        @JvmField
        var hasChinaFeature: Boolean? = null

        @JvmField
        var otherFeatureCache: Boolean? = null

        @JvmField
        var extraFeatureCache: Boolean? = null

        @JvmField
        @Volatile
        var adbKeyPair: KeyPair? = null

        @JvmField
        @Volatile
        var appContext: Context? = null

        @JvmField
        @Volatile
        var lastAdbAddress: String? = null

        /** The car connection the toolbox works on; null while none is connected. */
        @JvmField
        var sharedState: AdbDevice? = null

        /** 推帧：BLE 帧转 JSON 后交由推送线程广播给已连接的客户端 */
        @JvmStatic
        fun pushFrame(frame: LocationFrame) {
            // Returns quietly when no server instance exists. Otherwise a frame is broadcast only
            // while NetShareServer.framePushDisabled is false and at least one client is connected, so
            // nothing is converted when no client would receive it.
            val server = NetShareServer.instance
            if (server == null) return
            // JSON conversion and queueing run inside runCatching, so a failing frame or a
            // rejected executor task is logged rather than thrown to the caller.
            runCatching {
                if (!NetShareServer.framePushDisabled && server.clients.isNotEmpty()) {
                    val json = NetShareProtocolKt.fromBle(JsonLocationFrame, frame).toJson()
                    // The broadcast runs on the server's push executor, so this method returns
                    // before any client has received the frame.
                    server.pushExecutor.execute(BroadcastTask(server, json, 1))
                }
            }.onFailure {
                Log.e("GallaRelNet", "net: 推帧异常 ${it::class.java.simpleName}: ${it.message}", it)
            }
        }

        /**
         * Called after an object's fields have been read: the parcel position must land exactly on
         * the end returned by readObjectHeader. Otherwise the data and the reader disagree on the
         * layout, and ParcelParseException is thrown.
         */
        @JvmStatic
        fun validateEnd(parcel: Parcel, objectEnd: Int) {
            if (parcel.dataPosition() != objectEnd) {
                throw ParcelParseException("Overread allowed size end=$objectEnd", parcel)
            }
        }

        /** 读取单个字段的大小 */
        @JvmStatic
        fun readSize(parcel: Parcel, header: Int): Int {
            // A field header packs the field id into the low 16 bits and the size into the high 16
            // bits; 65535 is an escape meaning the real size follows as a separate int. Example:
            // header 0x00080003 gives size 8 for field 3, while 0xFFFF0003 reads the next int as
            // the size.
            val masked = header ushr 16
            return if (masked != 65535) masked else parcel.readInt()
        }

        @JvmStatic
        fun skipField(parcel: Parcel, header: Int) {
            // Moves past a field's payload without decoding it; readSize also consumes the extra
            // int when the long form is used, so the skip lands on the next header.
            val size = readSize(parcel, header)
            val position: Int = parcel.dataPosition()
            parcel.setDataPosition(position + size)
        }

        @JvmStatic
        fun checkSize(parcel: Parcel, header: Int, expectedSize: Int) {
            // Fixed-width readers use this so that a field written with another width fails at
            // once, instead of misaligning every following field. The message shows the size in
            // decimal and hex, e.g. "Expected size 4 got 8 (0x8)".
            val size = readSize(parcel, header)
            if (size != expectedSize) {
                val hexSize = Integer.toHexString(size)
                val message =
                    "Expected size " + expectedSize + " got " + size + " (0x" + hexSize + ")"
                throw ParcelParseException(message, parcel)
            }
        }

        @JvmStatic
        fun readInt(parcel: Parcel, header: Int): Int {
            // Ints occupy exactly 4 bytes, so any other declared size throws before anything is
            // read.
            checkSize(parcel, header, 4)
            return parcel.readInt()
        }

        @JvmStatic
        fun readLong(parcel: Parcel, header: Int): Long {
            checkSize(parcel, header, 8)
            return parcel.readLong()
        }

        @JvmStatic
        fun readBoolean(parcel: Parcel, header: Int): Boolean {
            // Booleans are stored as a 4-byte int, and any nonzero value reads as true.
            checkSize(parcel, header, 4)
            return parcel.readInt() != 0
        }

        @JvmStatic
        fun readBinder(parcel: Parcel, header: Int): IBinder? {
            // A zero size means the field was written empty; it yields null without moving the
            // position. After reading, the position is forced to start + size, so the next field
            // starts correctly even if readStrongBinder consumed a different number of bytes.
            val size = readSize(parcel, header)
            val startPos = parcel.dataPosition()
            if (size == 0) {
                return null
            }
            val binder = parcel.readStrongBinder()
            parcel.setDataPosition(startPos + size)
            return binder
        }

        @JvmStatic
        fun readString(parcel: Parcel, header: Int): String? {
            // Uses the same pattern as readBinder: null for a zero size, then a reposition to the
            // declared end after the string is read.
            val size = readSize(parcel, header)
            val start = parcel.dataPosition()
            if (size == 0) {
                return null
            }
            val str = parcel.readString()
            parcel.setDataPosition(start + size)
            return str
        }

        @JvmStatic
        fun <T : Parcelable?> readParcelable(
            parcel: Parcel, header: Int, creator: Parcelable.Creator<T>
        ): T? {
            // The creator may consume fewer bytes than declared, for example when the writer added
            // trailing fields, so the position is reset to start + size after it returns.
            val size = readSize(parcel, header)
            val start = parcel.dataPosition()
            if (size == 0) {
                return null
            }
            val result = creator.createFromParcel(parcel)
            parcel.setDataPosition(start + size)
            return result
        }

        @JvmStatic
        fun <T : Parcelable?> readTypedArray(
            parcel: Parcel, header: Int, creator: Parcelable.Creator<T?>
        ): Array<T?>? {
            // A zero size returns null. Otherwise Parcel.createTypedArray reads the element count
            // and the elements, and the position is then set to the declared end.
            val size = readSize(parcel, header)
            val start = parcel.dataPosition()
            if (size == 0) {
                return null
            }
            val array = parcel.createTypedArray(creator)
            parcel.setDataPosition(start + size)
            return array
        }

        @JvmStatic
        fun <T> readTypedList(
            parcel: Parcel, header: Int, creator: Parcelable.Creator<T>
        ): java.util.ArrayList<T?>? {
            // Mirrors readTypedArray but builds an ArrayList through createTypedArrayList; null
            // again marks a zero-size field.
            val size = readSize(parcel, header)
            val start = parcel.dataPosition()
            if (size == 0) {
                return null
            }
            val list = parcel.createTypedArrayList(creator)
            parcel.setDataPosition(start + size)
            return list
        }

        @JvmStatic
        fun writeHeader(parcel: Parcel, fieldId: Int, size: Int) {
            // The size goes into the upper 16 bits and the field id into the lower 16, the inverse
            // of readSize. A field id wider than 16 bits would be or-ed into the size half.
            val number = size shl 16
            parcel.writeInt(fieldId or number)
        }

        @JvmStatic
        fun startWrite(parcel: Parcel, fieldId: Int): Int {
            // Writes the long-form header (size 65535), then a placeholder length of 0, and
            // returns the position just after that placeholder. Pass the returned value to
            // finishWrite once the payload has been written.
            writeHeader(parcel, fieldId, 65535)
            parcel.writeInt(0)
            return parcel.dataPosition()
        }

        @JvmStatic
        fun finishWrite(parcel: Parcel, startPos: Int) {
            // Patches the placeholder four bytes before startPos with the payload length, then
            // returns to the end. Example: startPos 20 and a payload ending at 52 write 32 at
            // offset 16 and leave the position at 52.
            val end = parcel.dataPosition()
            parcel.setDataPosition(startPos - 4)
            parcel.writeInt(end - startPos)
            parcel.setDataPosition(end)
        }

        @JvmStatic
        fun writeString(parcel: Parcel, fieldId: Int, value: String?) {
            // A null value writes nothing at all, so a reader sees the field as absent rather than
            // zero-sized.
            if (value == null) {
                return
            }
            val start = startWrite(parcel, fieldId)
            parcel.writeString(value)
            finishWrite(parcel, start)
        }

        @JvmStatic
        fun writeBinder(parcel: Parcel, fieldId: Int, binder: IBinder?) {
            // As with writeString, a null binder leaves no field behind.
            if (binder == null) {
                return
            }
            val start = startWrite(parcel, fieldId)
            parcel.writeStrongBinder(binder)
            finishWrite(parcel, start)
        }

        @JvmStatic
        fun writeParcelable(
            parcel: Parcel, fieldId: Int, value: Parcelable?, flags: Int
        ) {
            // A null value is omitted; flags are passed unchanged to writeToParcel.
            if (value == null) {
                return
            }
            val start = startWrite(parcel, fieldId)
            value.writeToParcel(parcel, flags)
            finishWrite(parcel, start)
        }

        @JvmStatic
        fun writeParcelableArray(
            parcel: Parcel, fieldId: Int, values: Array<out Parcelable?>?, flags: Int
        ) {
            // A null array is omitted, but an empty array still writes a field that holds a count
            // of 0.
            if (values == null) {
                return
            }
            val start = startWrite(parcel, fieldId)
            val length = values.size
            // The layout is the element count, then for each element either 0 for null, or a
            // length prefix followed by the element's bytes.
            parcel.writeInt(length)
            for (i in 0 until length) {
                val value = values[i]
                if (value == null) {
                    parcel.writeInt(0)
                } else {
                    val lenPos = parcel.dataPosition()
                    // The 1 is a placeholder that is overwritten below with the element's byte
                    // length, measured from contentPos to endPos. An element that writes no bytes
                    // therefore leaves 0, the same form as a null entry.
                    parcel.writeInt(1)
                    val contentPos = parcel.dataPosition()
                    value.writeToParcel(parcel, flags)
                    val endPos = parcel.dataPosition()
                    parcel.setDataPosition(lenPos)
                    parcel.writeInt(endPos - contentPos)
                    parcel.setDataPosition(endPos)
                }
            }
            finishWrite(parcel, start)
        }

        @JvmStatic
        fun writeList(parcel: Parcel, fieldId: Int, values: MutableList<*>?) {
            if (values == null) {
                return
            }
            val start = startWrite(parcel, fieldId)
            val length = values.size
            parcel.writeInt(length)
            for (i in 0 until length) {
                // Elements must be Parcelable or null; any other type throws ClassCastException
                // here, after the earlier elements have already been written.
                val value = values[i] as Parcelable?
                if (value == null) {
                    parcel.writeInt(0)
                } else {
                    val lenPos = parcel.dataPosition()
                    parcel.writeInt(1)
                    val contentPos = parcel.dataPosition()
                    // Unlike writeParcelableArray, elements here are always written with flags 0.
                    value.writeToParcel(parcel, 0)
                    val endPos = parcel.dataPosition()
                    parcel.setDataPosition(lenPos)
                    parcel.writeInt(endPos - contentPos)
                    parcel.setDataPosition(endPos)
                }
            }
            finishWrite(parcel, start)
        }

        @JvmStatic
        fun readObjectHeader(parcel: Parcel): Int {
            // Reads the object's own header, whose size covers all of the object's fields. The
            // returned end position is the bound that field loops stop at and that validateEnd
            // checks against.
            val header = parcel.readInt()
            val size = readSize(parcel, header)
            val startPos = parcel.dataPosition()
            // toChar keeps only the low 16 bits, the field-id half, so this compares that half
            // with the fixed object tag and ignores the size half.
            if (header.toChar() != '\u4f45') {
                throw ParcelParseException(
                    "Expected object header. Got 0x${Integer.toHexString(header)}", parcel
                )
            }
            val end = startPos + size
            // end < startPos catches integer overflow from a huge size, and end > dataSize rejects
            // an object that claims more bytes than the parcel holds.
            if (end < startPos || end > parcel.dataSize()) {
                throw ParcelParseException("Size read is invalid start=$startPos end=$end", parcel)
            }
            return end
        }

        @JvmStatic
        fun newNamedValue(value: Any?, name: String?): Pair<String?, Any?> {
            // The pair puts the name first and the value second, the reverse of the parameter
            // order.
            return Pair(name, value)
        }

        @JvmStatic
        fun toFailure(exception: Throwable): Failure {
            return Failure(exception)
        }

        @JvmStatic
        fun entriesOf(entries: Array<out Enum<*>>): List<Enum<*>> {
            return entries.asList()
        }

        @JvmStatic
        fun singletonSet(element: Any?): Set<Any?> {
            return Collections.singleton(element)
        }

        @JvmStatic
        fun setOfValues(vararg elements: Any?): Set<Any?> {
            return when (elements.size) {
                0 -> emptySet()
                1 -> singletonSet(elements[0])
                else -> elements.toSet()
            }
        }

        @JvmStatic
        fun singletonList(element: Any?): List<Any?> {
            return Collections.singletonList(element)
        }

        /** 按 %s 占位符格式化；多余的参数以方括号追加在末尾 */
        @JvmStatic
        fun formatLenient(template: String, vararg args: Any?): String {
            // Each argument is replaced in place by its string form before formatting. A null
            // becomes "null". An argument whose toString throws is logged as a warning and
            // replaced by a marker naming its class, identity hash and exception type.
            @Suppress("UNCHECKED_CAST")
            val values = args as Array<Any?>
            for (i in values.indices) {
                val arg = values[i]
                values[i] = if (arg == null) {
                    "null"
                } else {
                    try {
                        arg.toString()
                    } catch (e: Exception) {
                        val objectToString =
                            arg.javaClass.name + "@" + Integer.toHexString(System.identityHashCode(arg))
                        Logger.getLogger("com.google.common.base.Strings")
                            .logp(
                                Level.WARNING, "com.google.common.base.Strings", "lenientToString",
                                "Exception during lenientFormat for $objectToString", e
                            )
                        "<" + objectToString + " threw " + e.javaClass.name + ">"
                    }
                }
            }
            // The capacity adds about 16 chars per argument to the template length, to avoid
            // regrowth in common cases.
            val builder = StringBuilder(template.length + values.size * 16)
            var templateStart = 0
            var argIndex = 0
            // Placeholders are consumed left to right. The loop stops when the arguments run out
            // or no "%s" remains, so surplus placeholders stay literal. Example: "%s-%s" with the
            // single argument 7 gives "7-%s".
            while (argIndex < values.size) {
                val placeholderStart = template.indexOf("%s", templateStart)
                if (placeholderStart == -1) {
                    break
                }
                builder.append(template, templateStart, placeholderStart)
                builder.append(values[argIndex])
                templateStart = placeholderStart + 2
                argIndex++
            }
            builder.append(template, templateStart, template.length)
            // Unused arguments are appended in brackets. Example: formatLenient("a%s", 1, 2, 3)
            // returns "a1 [2, 3]".
            if (argIndex < values.size) {
                builder.append(" [")
                builder.append(values[argIndex])
                for (i in argIndex + 1 until values.size) {
                    builder.append(", ")
                    builder.append(values[i])
                }
                builder.append(']')
            }
            return builder.toString()
        }

        @JvmStatic
        fun checkIndex(index: Int, size: Int) {
            // Valid indices return at once, so no message is built on the common path.
            if (index >= 0 && index < size) {
                return
            }
            val message: String
            if (index >= 0) {
                // A negative size is reported only when the index itself is non-negative, because
                // a negative index is reported first. Example: index 5 with size 3 gives "index
                // (5) must be less than size (3)".
                if (size < 0) {
                    throw IllegalArgumentException("negative size: $size")
                }
                message = formatLenient("%s (%s) must be less than size (%s)", "index", index, size)
            } else {
                message = formatLenient("%s (%s) must not be negative", "index", index)
            }
            throw IndexOutOfBoundsException(message)
        }

        @JvmStatic
        fun checkPositionRange(start: Int, end: Int, size: Int) {
            // The range is valid only when 0 <= start <= end <= size. The message blames start
            // first if it lies outside 0..size, then end; only when both lie inside is the order
            // reported. Example: start 4, end 2, size 5 gives "end index (2) must not be less than
            // start index (4)".
            if (start < 0 || end < start || end > size) {
                val message = if (start >= 0 && start <= size) {
                    if (end >= 0 && end <= size) {
                        formatLenient("end index (%s) must not be less than start index (%s)", end, start)
                    } else {
                        positionIndexMessage("end index", end, size)
                    }
                } else {
                    positionIndexMessage("start index", start, size)
                }
                throw IndexOutOfBoundsException(message)
            }
        }

        @JvmStatic
        fun positionIndexMessage(description: String, index: Int, size: Int): String {
            // Example: ("end index", 9, 5) gives "end index (9) must not be greater than size
            // (5)".
            if (index < 0) {
                return formatLenient("%s (%s) must not be negative", description, index)
            }
            if (size < 0) {
                throw IllegalArgumentException("negative size: $size")
            }
            return formatLenient("%s (%s) must not be greater than size (%s)", description, index, size)
        }

        @JvmStatic
        fun checkSubRange(fromIndex: Int, toIndex: Int, size: Int) {
            // Bounds problems raise IndexOutOfBoundsException before the order is checked. So
            // fromIndex 3, toIndex 1, size 5 raises IllegalArgumentException, while fromIndex -1
            // raises IndexOutOfBoundsException whatever toIndex is.
            if (fromIndex < 0 || toIndex > size) {
                throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
            }
            if (fromIndex > toIndex) {
                throw IllegalArgumentException("fromIndex: $fromIndex > toIndex: $toIndex")
            }
        }

        /** 计算按步长前进的数列中不越过 end 的最后一个元素 */
        @JvmStatic
        fun progressionLastElement(start: Int, end: Int, step: Int): Int {
            // Uses Int.mod, which is never negative for a positive divisor, so the adjustment also
            // holds for negative bounds. Example: start 0, end 10, step 3 gives (10 mod 3 - 0 mod
            // 3) mod 3 = 1, so the last element is 9; with start 1 the difference is 0 and 10 is
            // kept.
            var last = end
            if (step > 0) {
                // When start >= end, end is returned unchanged.
                if (start < end) {
                    last -= (end.mod(step) - start.mod(step)).mod(step)
                }
            } else {
                // Reached only when step <= 0, so this throws exactly for a zero step.
                if (step >= 0) {
                    throw IllegalArgumentException("Step is zero.")
                }
                if (start > end) {
                    val distance = -step
                    // The descending case moves end upward. Example: start 10, end 0, step -3
                    // gives distance 3 and (1 - 0) mod 3 = 1, so the result is 1, as in 10, 7, 4,
                    // 1.
                    last += (start.mod(distance) - end.mod(distance)).mod(distance)
                }
            }
            return last
        }

        /** 旧版 (API < 24) 手表，或带 cn.google 特性且系统版本不在 API 26..29 的设备 */
        @JvmStatic
        fun isRestrictedWearDevice(context: Context): Boolean {
            val packageManager = context.packageManager
            // The feature lookup runs once per process; later calls read the cached Boolean.
            if (isWatchDevice == null) {
                isWatchDevice = packageManager.hasSystemFeature("android.hardware.type.watch")
            }
            // Only a watch below API 24 returns true here directly; every other device falls
            // through to the cn.google check. Example: a non-watch phone with cn.google returns
            // true on API 30 and false on API 28.
            if (isWatchDevice != true || Build.VERSION.SDK_INT >= 24) {
                if (hasChinaFeature == null) {
                    hasChinaFeature = context.packageManager.hasSystemFeature("cn.google")
                }
                if (hasChinaFeature == true) {
                    val sdk = Build.VERSION.SDK_INT
                    if (sdk < 26 || sdk >= 30) {
                        return true
                    }
                }
                return false
            }
            return true
        }

        @JvmStatic
        fun buildLocationFrame(
            location: Location,
            seq: Long,
            timestampMs: Long,
            speed: Double?,
            satGps: Int,
            satBeidou: Int,
            satGlonass: Int,
            satGalileo: Int,
            satOther: Int,
            wallClockMs: Long
        ): LocationFrame {
            // A negative bearing is treated the same as no bearing, so the frame gets null for it.
            val hasBearing = location.hasBearing() && location.bearing >= 0.0F
            val hasSpeed = speed != null || location.hasSpeed()
            val hasAltitude = location.hasAltitude()
            val accuracy = location.accuracy
            // Accuracy below zero is clamped to 0, but the boolean argument compares the raw
            // accuracy with 20: an accuracy of 25 sets it true, and -1 sets it false. An explicit
            // speed argument always takes precedence over the location's own speed.
            return LocationFrame(
                seq, timestampMs, location.latitude, location.longitude,
                if (accuracy < 0.0F) 0.0F else accuracy,
                if (hasBearing) location.bearing.toDouble() else null,
                speed ?: if (hasSpeed) location.speed.toDouble() else null,
                if (hasAltitude) location.altitude else null,
                location.accuracy > 20.0F, wallClockMs, satGps, satBeidou, satGlonass, satGalileo, satOther
            )
        }

        @JvmStatic
        fun addSuppressedSafe(e: Throwable, suppressed: Throwable) {
            // Throwable.addSuppressed rejects self-suppression with IllegalArgumentException, so
            // the same object is skipped silently.
            if (e !== suppressed) {
                val apiLevel: Int? = Build.VERSION.SDK_INT
                // Below API 19 the method is invoked reflectively, and nothing happens if it was
                // not found. An unknown (null) API level takes the direct path.
                if (apiLevel != null && apiLevel < 19) {
                    val method = runCatching { Throwable::class.java.getMethod("addSuppressed", Throwable::class.java) }.getOrNull()
                    method?.invoke(e, suppressed)
                } else {
                    @Suppress("PLATFORM_CLASS_MAPPED_TO_KOTLIN")
                    (e as java.lang.Throwable).addSuppressed(suppressed)
                }
            }
        }

        @JvmStatic
        fun io_use(closeable: Closeable?, e: Throwable?) {
            // With no earlier error, a failure in close propagates. With an earlier error, the
            // close failure is attached to it as suppressed, so the original remains the exception
            // that is thrown.
            if (closeable == null) return

            if (e == null) {
                closeable.close()
                return
            }

            try {
                closeable.close()
            } catch (closeException: Throwable) {
                addSuppressedSafe(e, closeException)
            }
        }

        @JvmStatic
        fun FileOutputStream.writeText(str: String, charset: Charset) {
            val buffSize = 8 * 1024
            // Strings shorter than 16384 chars (twice the buffer) are encoded in one call; longer
            // ones are streamed in slices of at most 8192 chars to bound memory.
            if (str.length < 2 * buffSize) {
                write(str.toByteArray(charset))
                return
            }

            val charsetEncoder = charset.newEncoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE)

            val charBuffer = CharBuffer.allocate(buffSize)
            // Sized for the worst case per char. For UTF-8, maxBytesPerChar is 3.0, giving 24576
            // bytes, so one slice can never overflow the byte buffer.
            val byteBuffer = ByteBuffer.allocate(
                buffSize * ceil(charsetEncoder.maxBytesPerChar().toDouble()).toFloat().toInt()
            )
            // 上一轮未编码完的字符数（代理对的前半个字符会留到下一轮）
            var carried = 0
            // Index of the next char of str still to be copied; the loop ends when it reaches
            // str.length.
            var lastStrIdx = 0

            while (lastStrIdx < str.length) {
                // Each slice takes at most buffSize minus the carried chars, so the carry plus the
                // new text never exceeds the char buffer.
                val toWrite = min(buffSize - carried, str.length - lastStrIdx)
                val endIdx = lastStrIdx + toWrite
                // New chars are copied in after the carried ones, which already sit at index 0.
                str.toCharArray(charBuffer.array(), carried, lastStrIdx, endIdx)
                charBuffer.limit(toWrite + carried)
                // Provisionally assumes one char is left over; it is reset to 0 below when the
                // encoder has consumed everything.
                carried = 1
                // endOfInput is true only for the final slice, which lets the encoder hold back a
                // trailing high surrogate until its partner arrives in the next slice.
                check(charsetEncoder.encode(charBuffer, byteBuffer, endIdx == str.length).isUnderflow)

                write(byteBuffer.array(), 0, byteBuffer.position())
                if (charBuffer.position() != charBuffer.limit()) {
                    // The one unconsumed char is moved to index 0 to prefix the next slice; the
                    // carry logic allows for at most one char left behind.
                    charBuffer.put(0, charBuffer.get())
                } else {
                    carried = 0
                }
                charBuffer.clear()
                byteBuffer.clear()
                lastStrIdx = endIdx
            }
        }

        @JvmStatic
        fun File.writeFileText(text: String) {
            val stream = FileOutputStream(this)
            // On failure the stream is closed with the error attached and the original error is
            // rethrown. On success io_use closes the stream, and a close failure propagates.
            try {
                stream.writeText(text, Charsets.UTF_8)
            } catch (e: Throwable) {
                io_use(stream, e)
                throw e
            }
            io_use(stream, null)
        }

        @JvmStatic
        fun readAllText(reader: Reader): String {
            val writer = StringWriter()
            val buffer = CharArray(8192)
            // Reads 8192-char blocks until read returns -1; an empty reader yields "".
            var n = reader.read(buffer)
            while (n >= 0) {
                writer.write(buffer, 0, n)
                n = reader.read(buffer)
            }
            return writer.toString()
        }

        @JvmStatic
        fun File.readFileText(): String {
            // Decodes as UTF-8 and closes the reader on both paths, following the same pattern as
            // writeFileText.
            val reader = InputStreamReader(FileInputStream(this), Charsets.UTF_8)
            val text: String
            try {
                text = readAllText(reader)
            } catch (e: Throwable) {
                io_use(reader, e)
                throw e
            }
            io_use(reader, null)
            return text
        }

        /** 读取 files/adb 下保存的 RSA 密钥对，不存在或无法读取时重新生成并保存 */
        @JvmStatic
        fun loadOrCreateKeyPair(context: Context): KeyPair {
            // A cached pair skips all disk work; every successful path below sets the cache.
            adbKeyPair?.let { return it }
            // The keys live under filesDir/adb as Base64 text: adbkey holds the PKCS#8 private
            // key, and adbkey.pub holds the X.509 public key.
            val dir = context.filesDir.resolve("adb")
            val priv = dir.resolve("adbkey")
            val pub = dir.resolve("adbkey.pub")
            if (priv.isFile && pub.isFile) {
                // runCatching is inline, so the return inside exits loadOrCreateKeyPair. Any read,
                // decode or key-spec failure falls through to generating a fresh pair, which
                // overwrites both files.
                runCatching {
                    val factory = KeyFactory.getInstance("RSA")
                    val spec = PKCS8EncodedKeySpec(Base64.decode(priv.readFileText(), Base64.DEFAULT))
                    val privKey = factory.generatePrivate(spec)
                    val x509 = X509EncodedKeySpec(Base64.decode(pub.readFileText(), Base64.DEFAULT))
                    val publicKey = factory.generatePublic(x509)
                    val objectKeyPair = KeyPair(publicKey, privKey)
                    adbKeyPair = objectKeyPair
                    return objectKeyPair
                }
            }
            // The new pair is 2048-bit RSA; mkdirs runs before the writes so that the directory
            // exists on first use.
            val gen = KeyPairGenerator.getInstance("RSA").apply {
                initialize(2048)
            }
            val pair = gen.generateKeyPair()
            dir.mkdirs()
            // The keys are written without line breaks; the DEFAULT decoder above also accepts
            // this form.
            priv.writeFileText(Base64.encodeToString(pair.private.encoded, Base64.NO_WRAP))
            pub.writeFileText(Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP))
            adbKeyPair = pair
            return pair
        }

        @JvmStatic
        fun ByteArray.findIconResId(): Int? {
            // A chunk header takes 8 bytes (type, header size, chunk size), so a shorter array
            // cannot hold even the file header.
            if (size < 8) return null
            val buf = ByteBuffer.wrap(this).order(ByteOrder.LITTLE_ENDIAN)
            // Skip the file header; its size is taken from the header itself.
            val baseHeaderSize = buf.getShort(2).toInt().and(0xFFFF)
            // The walk starts after the file header, at its declared header size but never before
            // offset 8.
            var pos = if (baseHeaderSize >= 8) baseHeaderSize else 8
            var strings: Array<String?> = emptyArray()
            var resMap: IntArray? = null
            var appIcon: Int? = null
            var appRoundIcon: Int? = null
            while (pos + 8 <= size) {
                buf.position(pos)
                val type = buf.short.toInt().and(0xFFFF)
                val headerSize = buf.short.toInt().and(0xFFFF)
                val chunkSize = buf.int
                // A non-positive chunk size would stall or reverse the walk, so parsing stops
                // there.
                if (chunkSize <= 0) break
                when (type) {
                    // Only the first string pool is kept; element and attribute names are looked
                    // up in it by index.
                    0x0001 -> if (strings.isEmpty()) strings = readStringPool(pos)
                    0x0180 -> {
                        // The resource map holds one 4-byte attribute resource ID per string
                        // index, and the count cap rejects corrupt sizes. It must come before the
                        // element, because resMap is read as the walk reaches that element.
                        val cnt = (chunkSize - headerSize) / 4
                        if (cnt in 1..99999) {
                            val m = IntArray(cnt); for (j in 0 until cnt) m[j] = buf.getInt(pos + headerSize + j * 4); resMap = m
                        }
                    }
                    0x0102 -> {
                        // Start element: look for the icon attributes of <application>.
                        val xmlTagOff = pos + 16
                        // A chunk too short for the element header is skipped whole.
                        if (xmlTagOff + 10 > size) { pos += chunkSize; continue }
                        // The element name's string index sits at pos + 20, and only the
                        // application element is inspected.
                        if ((strings.getOrNull(buf.getInt(pos + 20)) ?: "") == "application") {
                            // Attribute start and size are relative to the extended header at pos
                            // + 16, which is why each attribute offset is computed from xmlTagOff.
                            val attrStart = buf.getShort(pos + 24).toInt() and 0xFFFF
                            val attrSize = buf.getShort(pos + 26).toInt() and 0xFFFF
                            val attrCount = buf.getShort(pos + 28).toInt() and 0xFFFF
                            val mapSnap = resMap
                            for (ai in 0 until attrCount) {
                                val at = xmlTagOff + attrStart + ai * attrSize
                                if (at + 20 > size) break
                                // Within each attribute, the name index is at +4 and the typed
                                // value's data at +16; the name index is turned into a resource ID
                                // through the resource map.
                                val nameIdx = buf.getInt(at + 4)
                                val resId = if (mapSnap != null && nameIdx in mapSnap.indices) mapSnap[nameIdx] else null
                                val data = buf.getInt(at + 16)
                                when (resId) {
                                    android.R.attr.icon -> appIcon = data
                                    android.R.attr.roundIcon -> appRoundIcon = data
                                }
                            }
                        }
                    }
                }
                pos += chunkSize
            }
            // The android:icon value is preferred; otherwise android:roundIcon's value
            // is returned, or null when neither appeared.
            return appIcon ?: appRoundIcon
        }

        /** 解析 resources.arsc：记录每个资源 ID 的类型、名称及字符串值 */
        @JvmStatic
        fun parseResourceTable(data: ByteArray): ResourceTable {
            val table = ResourceTable()
            var globalStrings: Array<String?> = emptyArray()
            // An array this small cannot hold the table header, so an empty table is returned.
            if (data.size < 12) {
                return table
            }
            val buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
            // Uses the same walk as findIconResId: it starts after the declared header size, never
            // before offset 8.
            var pos = buf.getShort(2).toInt() and 0xFFFF
            if (pos < 8) {
                pos = 8
            }
            val entries = table.entries
            while (pos + 8 <= data.size) {
                val type = buf.getShort(pos).toInt() and 0xFFFF
                val headerSize = buf.getShort(pos + 2).toInt() and 0xFFFF
                val chunkSize = buf.getInt(pos + 4)
                if (chunkSize <= 0) {
                    break
                }
                // The first top-level string pool holds the value strings that string entries
                // refer to by index.
                if (type == 0x0001 && globalStrings.isEmpty()) {
                    globalStrings = data.readStringPool(pos)
                } else if (type == 0x0200) {
                    // 资源包：随后是类型与键名字符串池及各类型块
                    val pkgBuf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
                    // The package header is read only when all its fixed fields fit. The package
                    // ID is at +8, and the type and key string pool offsets are at +268 and +276,
                    // both relative to the package chunk.
                    if (pos + 288 <= data.size) {
                        val packageId = pkgBuf.getInt(pos + 8)
                        val typeStringsOffset = pkgBuf.getInt(pos + 268)
                        val keyStringsOffset = pkgBuf.getInt(pos + 276)
                        val typeNames = data.readStringPool(typeStringsOffset + pos)
                        val keyNames = data.readStringPool(keyStringsOffset + pos)
                        // Sub-chunks are bounded by the end of the package chunk or of the array,
                        // whichever comes first.
                        val end = min(pos + chunkSize, data.size)
                        var sub = headerSize + pos
                        while (sub + 8 <= end) {
                            val subType = pkgBuf.getShort(sub).toInt() and 0xFFFF
                            val subHeaderSize = pkgBuf.getShort(sub + 2).toInt() and 0xFFFF
                            val subSize = pkgBuf.getInt(sub + 4)
                            if (subSize <= 0) {
                                break
                            }
                            // Type chunks hold the type ID byte at +8, the entry count at +12 and
                            // the entries start at +16, relative to the chunk.
                            if (subType == 0x0201 && sub + 20 <= end) {
                                val typeId = data[sub + 8].toInt() and 0xFF
                                val entryCount = pkgBuf.getInt(sub + 12)
                                val entriesStart = pkgBuf.getInt(sub + 16)
                                // Type IDs start at 1, so the name is at typeId - 1; an unknown ID
                                // is labelled "?".
                                val typeName = typeNames.getOrNull(typeId - 1) ?: "?"
                                val offsetsStart = subHeaderSize + sub
                                val entriesBase = entriesStart + sub
                                // The count cap and the offset-table check reject corrupt chunks
                                // before any offset is read.
                                if (entryCount in 1..60000 && entryCount * 4 + offsetsStart <= data.size) {
                                    for (index in 0 until entryCount) {
                                        val entryOffset = pkgBuf.getInt(index * 4 + offsetsStart)
                                        // An offset of -1 marks an entry that is absent in this
                                        // configuration.
                                        if (entryOffset == -1) {
                                            continue
                                        }
                                        val entryPos = entryOffset + entriesBase
                                        if (entryPos + 8 > end) {
                                            continue
                                        }
                                        val entrySize = pkgBuf.getShort(entryPos).toInt() and 0xFFFF
                                        val entryFlags = pkgBuf.getShort(entryPos + 2).toInt()
                                        val keyName = keyNames.getOrNull(pkgBuf.getInt(entryPos + 4)) ?: "?"
                                        var value: String? = null
                                        // 仅处理简单条目中的字符串值
                                        if ((entryFlags and 1) == 0) {
                                            // Only entries without flag bit 1 reach this point.
                                            // The typed value follows the entry header: byte +3 is
                                            // the data type and +4 the data, and type 3 means a
                                            // string index into the global pool.
                                            val valuePos = entryPos + entrySize
                                            if (valuePos + 8 <= data.size) {
                                                val dataType = pkgBuf.get(valuePos + 3).toInt() and 0xFF
                                                val valueData = pkgBuf.getInt(valuePos + 4)
                                                if (dataType == 3) {
                                                    value = globalStrings.getOrNull(valueData)
                                                }
                                            }
                                        }
                                        // The resource ID combines package, type and entry index.
                                        // Example: package 0x7f, type 2, index 5 gives 0x7f020005.
                                        val resId = (packageId shl 24) or (typeId shl 16) or index
                                        val entry = ResourceEntry(typeName, keyName, value)
                                        // The same ID recurs across configurations. The first
                                        // entry is kept unless it had no string value and a later
                                        // one does.
                                        if (entries.containsKey(resId)) {
                                            val existingValue = entries[resId]?.value
                                            if (existingValue == null && value != null) {
                                                entries[resId] = entry
                                            }
                                        } else {
                                            entries[resId] = entry
                                        }
                                        if (value != null) {
                                            // Every string value found, including those from other
                                            // configurations of the same ID, is stored in
                                            // table.namedValues under a "type/key" name such as
                                            // "string/app_name"; a later one replaces an earlier.
                                            table.namedValues["$typeName/$keyName"] = value
                                        }
                                    }
                                }
                            }
                            sub += subSize
                        }
                    }
                }
                pos += chunkSize
            }
            return table
        }

        /** 读取字符串池中的全部字符串；无法解析的项保持为 null */
        @JvmStatic
        fun ByteArray.readStringPool(offset: Int): Array<String?> {
            // The 28-byte pool header must fit; otherwise an empty array is returned.
            if (offset + 28 > size) {
                return arrayOfNulls(0)
            }
            val buf = ByteBuffer.wrap(this).order(ByteOrder.LITTLE_ENDIAN)
            val headerSize = buf.getShort(offset + 2).toInt() and 0xFFFF
            // The count is at +8, the flags at +16 and the string data start at +20; the offset
            // table follows the header.
            val count = buf.getInt(offset + 8)
            val flags = buf.getInt(offset + 16)
            val stringsStart = buf.getInt(offset + 20)
            // Counts outside 1..1000000 are treated as corrupt and give an empty array.
            if (count > 0 && count <= 1000000) {
                // Flag 0x100 marks UTF-8 storage; otherwise the strings are UTF-16LE.
                val utf8 = (flags and 0x100) != 0
                val strings = arrayOfNulls<String>(count)
                for (i in 0 until count) {
                    val indexPos = i * 4 + (offset + headerSize)
                    if (indexPos + 4 > size) {
                        break
                    }
                    // Each table entry is an offset from the start of the string data.
                    var pos = buf.getInt(indexPos) + (offset + stringsStart)
                    // An out-of-range read throws inside this try; that slot stays null and the
                    // loop moves on.
                    try {
                        if (utf8) {
                            // 跳过 UTF-16 长度，再读取 UTF-8 字节长度
                            pos += if ((this[pos].toInt() and 0x80) != 0) 2 else 1
                            val first = this[pos].toInt()
                            // The UTF-8 byte length takes one byte, or two when the high bit is
                            // set. Example: bytes 0x81 0x05 give (0x01 shl 8) or 0x05 = 261.
                            var length = first and 0xFF
                            val twoBytes = first and 0x80
                            if (twoBytes != 0) {
                                length = (this[pos + 1].toInt() and 0xFF) or ((first and 0x7F) shl 8)
                            }
                            val start = pos + if (twoBytes == 0) 1 else 2
                            if (start + length <= size) {
                                strings[i] = String(this, start, length, Charsets.UTF_8)
                            }
                        } else {
                            // UTF-16 lengths count code units as a little-endian 16-bit value.
                            // With the high bit set, a second 16-bit value extends the length and
                            // the text begins 4 bytes in. The byte count is twice the unit count.
                            var length = (this[pos].toInt() and 0xFF) or ((this[pos + 1].toInt() and 0xFF) shl 8)
                            val longForm = 0x8000 and length
                            if (longForm != 0) {
                                length = ((length and 0x7FFF) shl 16) or
                                        ((this[pos + 2].toInt() and 0xFF) or ((this[pos + 3].toInt() and 0xFF) shl 8))
                            }
                            val start = pos + if (longForm != 0) 4 else 2
                            val byteCount = length * 2
                            if (start + byteCount <= size) {
                                strings[i] = String(this, start, byteCount, Charsets.UTF_16LE)
                            }
                        }
                    } catch (e: Exception) {
                        // 越界的字符串保持为 null
                    }
                }
                return strings
            }
            return arrayOfNulls(0)
        }

        @JvmStatic
        fun pairDevice(context: ContextWrapper, requestPin: String): ByteArray? {
            // A wrong PIN returns null without generating a token or touching the stored tokens.
            if (requestPin != getOrCreatePin(context)) return null
            val token = PairingCodec.generateToken()
            val tokenHex = PairingCodec.tokenToHex(token)
            val prefs = context.getSharedPreferences("gallarel_pairing", Context.MODE_PRIVATE)
            val stored = prefs.getStringSet("trusted_tokens", emptySet<String>()) ?: emptySet<String>()
            // A new set is built rather than the returned one being changed, because sets returned
            // by SharedPreferences must not be modified. Each successful pairing adds another hex
            // token, and earlier tokens stay in the set.
            val trusted = stored + tokenHex
            prefs.edit().putStringSet("trusted_tokens", trusted).apply()
            // The raw token goes back to the caller, while only its hex form is stored.
            return token
        }

        @JvmStatic
        fun getOrCreatePin(context: ContextWrapper): String {
            val prefs = context.getSharedPreferences("gallarel_pairing", Context.MODE_PRIVATE)
            // The PIN is created once and then reused. apply updates the in-memory preferences at
            // once, so later calls read the same PIN before the disk write finishes.
            var pin = prefs.getString("pairing_pin", null)
            if (pin == null) {
                pin = PairingCodec.generatePin()
                prefs.edit().putString("pairing_pin", pin).apply()
            }
            return pin
        }
    }
}

/** A parcel whose layout disagrees with its reader; the message ends with the parcel's position and size. */
class ParcelParseException(message: String, parcel: Parcel) :
    RuntimeException("$message Parcel: pos=${parcel.dataPosition()} size=${parcel.dataSize()}")
