/*
 * Converts between the JSON location model and the binary LocationFrame. toBleFrame uses the
 * caller's receive time as timestampMs, keeps the JSON ts as wall-clock time and always clears
 * qualityLow. fromBle goes the other way, taking ts from wallClockMs and filling in the fixed
 * string "fused", so timestampMs and qualityLow do not survive a round trip.
 */
package com.seldanex.core.protocol;

import kotlin.jvm.internal.Intrinsics;

public final class NetShareProtocolKt {
    public static final LocationFrame toBleFrame(JsonLocationFrame frame, long receivedAtMs) {
        Intrinsics.checkNotNullParameter(frame, "<this>");
        return new LocationFrame(
                frame.getSeq(),
                receivedAtMs,
                frame.getLat(),
                frame.getLng(),
                frame.getAccuracy(),
                frame.getBearing(),
                frame.getSpeed(),
                frame.getAlt(),
                false,
                frame.getTs(),
                frame.getSatGps(),
                frame.getSatBeidou(),
                frame.getSatGlonass(),
                frame.getSatGalileo(),
                frame.getSatOther());
    }

    /**
     * The companion argument is only null-checked; it exists so Kotlin code can call this as
     * JsonLocationFrame.fromBle(frame).
     */
    public static final JsonLocationFrame fromBle(JsonLocationFrame.Companion companion, LocationFrame frame) {
        Intrinsics.checkNotNullParameter(companion, "<this>");
        Intrinsics.checkNotNullParameter(frame, "frame");
        return new JsonLocationFrame(
                frame.getWallClockMs(),
                frame.getLatitude(),
                frame.getLongitude(),
                frame.getAltitudeMeters(),
                frame.getAccuracyMeters(),
                frame.getBearingDegrees(),
                frame.getSpeedMetersPerSecond(),
                "fused",
                frame.getSeq(),
                frame.getSatGps(),
                frame.getSatBeidou(),
                frame.getSatGlonass(),
                frame.getSatGalileo(),
                frame.getSatOther());
    }
}
