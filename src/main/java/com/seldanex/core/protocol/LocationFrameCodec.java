/*
 * Converts a LocationFrame to and from a fixed 43-byte little-endian record, using the put/get
 * helpers at the end of the class for every multi-byte field. encode clamps and scales each value
 * into its slot: coordinates as degrees times 1e7, accuracy, bearing and speed in hundredths, and
 * altitude in tenths. It also sets a flag bit for each optional field that is present. decode
 * reads the same offsets, keeps optional values only when their flag bit is set, and rejects
 * implausible coordinates, while decodeOrNull turns any failure into null. The class holds no
 * state and is used through INSTANCE.
 */
package com.seldanex.core.protocol;

import kotlin.jvm.internal.Intrinsics;

import app.tasks.StringFormatter;

import app.gallarel.net.NetShareUtils;

import kotlin.ranges.RangesKt;

import app.result.Failure;

/**
 * LocationFrame 与 43 字节小端二进制帧之间的编解码。
 */
public final class LocationFrameCodec {

    public static final int FRAME_TYPE_LOCATION = 0x01;
    /**
     * Byte layout: 0 type, 1 flags, 2-5 seq, 6-13 timestamp, 14-17 latitude, 18-21 longitude,
     * 22-23 accuracy, 24-25 bearing, 26-27 speed, 28-29 altitude, 30-37 wall clock, 38-42 five
     * satellite counts.
     */
    public static final int FRAME_LENGTH = 43;
    /**
     * Written to the bearing slot when there is no bearing; it lies above 36000, the largest real
     * bearing, and decode ignores the slot whenever the bearing flag is clear.
     */
    private static final int BEARING_INVALID = 0x8000;

    public static final LocationFrameCodec INSTANCE = new LocationFrameCodec();

    private LocationFrameCodec() {
    }

    public final byte[] encode(LocationFrame frame) {
        Intrinsics.checkNotNullParameter(frame, "frame");
        byte[] buf = new byte[FRAME_LENGTH];
        buf[0] = FRAME_TYPE_LOCATION;
        int flags = 0;
        // Flags, not slot contents, tell decode whether an optional field is absent or genuinely
        // zero.
        if (frame.getAltitudeMeters() != null) flags |= LocationFrame.FLAG_HAS_ALTITUDE;
        if (frame.getBearingDegrees() != null) flags |= LocationFrame.FLAG_HAS_BEARING;
        if (frame.getSpeedMetersPerSecond() != null) flags |= LocationFrame.FLAG_HAS_SPEED;
        if (frame.getQualityLow()) flags |= LocationFrame.FLAG_QUALITY_LOW;
        buf[1] = (byte) flags;

        putUInt32(buf, 2, frame.getSeq());
        putUInt64(buf, 6, frame.getTimestampMs());

        // Degrees become integer 1e-7 units, e.g. 31.2304 gives 312304000; anything outside the
        // signed 32-bit range throws rather than wrapping in the int cast.
        long latE7 = Math.round(frame.getLatitude() * 1e7);
        long lngE7 = Math.round(frame.getLongitude() * 1e7);
        if (latE7 < -2147483648L || latE7 >= 2147483648L) {
            throw new IllegalArgumentException("纬度超出范围: " + frame.getLatitude());
        }
        if (lngE7 < -2147483648L || lngE7 >= 2147483648L) {
            throw new IllegalArgumentException("经度超出范围: " + frame.getLongitude());
        }
        putInt32(buf, 14, (int) latE7);
        putInt32(buf, 18, (int) lngE7);
        // Capped at 655.35 so hundredths fit 16 bits, then truncated, e.g. 4.567 m gives 456.
        putUInt16(buf, 22, (int) (RangesKt.coerceAtMost(frame.getAccuracyMeters(), 655.35f) * 100));
        int bearingRaw = BEARING_INVALID;
        if (frame.getBearingDegrees() != null) {
            // Clamped to 0..360 and rounded to hundredths; the 36000 cap keeps real bearings below
            // BEARING_INVALID, e.g. 359.996 rounds to 36000.
            double b = RangesKt.coerceIn((double) frame.getBearingDegrees(), 0.0, 360.0);
            long centi = Math.round(b * 100);
            if (centi > 36000L) centi = 36000L;
            bearingRaw = (int) centi;
        }
        putUInt16(buf, 24, bearingRaw);
        // Clamped to 0..655.35 and truncated to hundredths, e.g. 12.345 m/s gives 1234; an absent
        // speed writes 0 with its flag clear.
        int speedRaw = frame.getSpeedMetersPerSecond() != null
                ? (int) (RangesKt.coerceIn((double) frame.getSpeedMetersPerSecond(), 0.0, 655.35) * 100)
                : 0;
        putUInt16(buf, 26, speedRaw);
        // Tenths of a metre clamped to the signed 16-bit range, e.g. -12.34 m gives -123.
        int altRaw = frame.getAltitudeMeters() != null
                ? RangesKt.coerceIn((int) (RangesKt.coerceIn((double) frame.getAltitudeMeters(), -3276.8, 3276.7) * 10),
                -32768, 32767)
                : 0;
        putInt16(buf, 28, altRaw);
        putUInt64(buf, 30, frame.getWallClockMs());
        // Each count is clamped to one unsigned byte, so 300 is stored as 255.
        buf[38] = (byte) RangesKt.coerceIn(frame.getSatGps(), 0, 255);
        buf[39] = (byte) RangesKt.coerceIn(frame.getSatBeidou(), 0, 255);
        buf[40] = (byte) RangesKt.coerceIn(frame.getSatGlonass(), 0, 255);
        buf[41] = (byte) RangesKt.coerceIn(frame.getSatGalileo(), 0, 255);
        buf[42] = (byte) RangesKt.coerceIn(frame.getSatOther(), 0, 255);
        return buf;
    }

    /** 解码后校验经纬度值域，非法时抛出 IllegalArgumentException。 */
    public final LocationFrame decode(byte[] bytes) {
        Intrinsics.checkNotNullParameter(bytes, "bytes");
        // Only a minimum length is enforced; bytes after offset 42 are ignored.
        if (bytes.length < FRAME_LENGTH) {
            throw new IllegalArgumentException("帧长度不足: " + bytes.length + " < " + FRAME_LENGTH);
        }
        int type = bytes[0] & 0xFF;
        if (type != FRAME_TYPE_LOCATION) {
            throw new IllegalArgumentException(StringFormatter.concatInt("未知帧类型: ", type));
        }
        int flags = bytes[1] & 0xFF;
        boolean hasAltitude = (flags & LocationFrame.FLAG_HAS_ALTITUDE) != 0;
        boolean hasBearing = (flags & LocationFrame.FLAG_HAS_BEARING) != 0;
        boolean hasSpeed = (flags & LocationFrame.FLAG_HAS_SPEED) != 0;
        boolean qualityLow = (flags & LocationFrame.FLAG_QUALITY_LOW) != 0;

        long seq = getUInt32(bytes, 2);
        long timestampMs = getUInt64(bytes, 6);
        double latitude = getInt32(bytes, 14) / 1e7;
        double longitude = getInt32(bytes, 18) / 1e7;
        float accuracyMeters = (float) (getUInt16(bytes, 22) / 100.0);
        Double bearingDegrees = null;
        // The slot is always read but only becomes degrees when the flag is set, so
        // BEARING_INVALID never reaches the result.
        int bearingRaw = getUInt16(bytes, 24);
        if (hasBearing) {
            bearingDegrees = bearingRaw / 100.0;
        }
        Double speedMps = hasSpeed ? getUInt16(bytes, 26) / 100.0 : null;
        Double altitudeMeters = hasAltitude ? getInt16(bytes, 28) / 10.0 : null;
        long wallClockMs = getUInt64(bytes, 30);
        int satGps = bytes[38] & 0xFF;
        int satBeidou = bytes[39] & 0xFF;
        int satGlonass = bytes[40] & 0xFF;
        int satGalileo = bytes[41] & 0xFF;
        int satOther = bytes[42] & 0xFF;

        // Runs after every field is read; out-of-range coordinates or exactly 0,0 throw
        // IllegalArgumentException here.
        if (!isPlausible(latitude, longitude)) {
            throw new IllegalArgumentException("位置值域非法: lat=" + latitude + " lng=" + longitude);
        }
        return new LocationFrame(
                seq, timestampMs, latitude, longitude, accuracyMeters,
                bearingDegrees, speedMps, altitudeMeters, qualityLow,
                wallClockMs, satGps, satBeidou, satGlonass, satGalileo, satOther);
    }

    /**
     * Any Throwable from decode goes through NetShareUtils.toFailure, and a Failure result maps to
     * null, as does a frame failing isPlausible.
     */
    public final LocationFrame decodeOrNull(byte[] bytes) {
        Intrinsics.checkNotNullParameter(bytes, "bytes");
        Object result;
        try {
            LocationFrame frame = decode(bytes);
            if (!isPlausible(frame.getLatitude(), frame.getLongitude())) {
                frame = null;
            }
            result = frame;
        } catch (Throwable th) {
            result = NetShareUtils.toFailure(th);
        }
        return (LocationFrame) (result instanceof Failure ? null : result);
    }

    /**
     * Accepts finite latitude in -90..90 and longitude in -180..180, bounds included, and rejects
     * the exact point 0,0.
     */
    public final boolean isPlausible(double lat, double lng) {
        if (Double.isNaN(lat) || Double.isNaN(lng)) return false;
        if (Double.isInfinite(lat) || Double.isInfinite(lng)) return false;
        if (lat < -90 || lat > 90) return false;
        if (lng < -180 || lng > 180) return false;
        if (lat == 0.0 && lng == 0.0) return false;
        return true;
    }

    /**
     * Low byte first, e.g. 456 is written as 0xC8 then 0x01; bits above 16 are dropped.
     */
    public final void putUInt16(byte[] buf, int offset, int value) {
        Intrinsics.checkNotNullParameter(buf, "buf");
        buf[offset] = (byte) (value & 0xFF);
        buf[offset + 1] = (byte) ((value >>> 8) & 0xFF);
    }

    public final void putInt16(byte[] buf, int offset, int value) {
        Intrinsics.checkNotNullParameter(buf, "buf");
        // Masking to 16 bits keeps the two's complement pattern, so -123 is written as 0xFF85.
        putUInt16(buf, offset, value & 0xFFFF);
    }

    public final void putUInt32(byte[] buf, int offset, long value) {
        Intrinsics.checkNotNullParameter(buf, "buf");
        for (int i = 0; i < 4; i++) {
            buf[offset + i] = (byte) ((value >>> (8 * i)) & 0xFFL);
        }
    }

    public final void putInt32(byte[] buf, int offset, int value) {
        Intrinsics.checkNotNullParameter(buf, "buf");
        // The 0xFFFFFFFF mask stops sign extension when widening, so -1 writes four 0xFF bytes.
        putUInt32(buf, offset, value & 0xFFFFFFFFL);
    }

    public final void putUInt64(byte[] buf, int offset, long value) {
        Intrinsics.checkNotNullParameter(buf, "buf");
        for (int i = 0; i < 8; i++) {
            buf[offset + i] = (byte) ((value >>> (8 * i)) & 0xFFL);
        }
    }

    public final int getUInt16(byte[] buf, int offset) {
        Intrinsics.checkNotNullParameter(buf, "buf");
        return (buf[offset] & 0xFF) | ((buf[offset + 1] & 0xFF) << 8);
    }

    public final int getInt16(byte[] buf, int offset) {
        Intrinsics.checkNotNullParameter(buf, "buf");
        int value = getUInt16(buf, offset);
        // Reinterprets the unsigned value as signed, e.g. 0xFF85 = 65413 gives -123.
        return value >= 32768 ? value - 65536 : value;
    }

    public final long getUInt32(byte[] buf, int offset) {
        Intrinsics.checkNotNullParameter(buf, "buf");
        long value = 0L;
        for (int i = 0; i < 4; i++) {
            // Masking each byte with 0xFFL prevents sign extension, keeping the result in
            // 0..4294967295.
            value |= (buf[offset + i] & 0xFFL) << (8 * i);
        }
        return value;
    }

    public final int getInt32(byte[] buf, int offset) {
        Intrinsics.checkNotNullParameter(buf, "buf");
        // Narrowing keeps the low 32 bits, so 4294967295 becomes -1.
        return (int) getUInt32(buf, offset);
    }

    public final long getUInt64(byte[] buf, int offset) {
        Intrinsics.checkNotNullParameter(buf, "buf");
        long value = 0L;
        for (int i = 0; i < 8; i++) {
            value |= (buf[offset + i] & 0xFFL) << (8 * i);
        }
        return value;
    }
}
