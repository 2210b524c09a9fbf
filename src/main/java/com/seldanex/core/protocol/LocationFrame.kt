/*
 * Holds one decoded position fix with optional bearing, speed and altitude, a low-quality marker,
 * a wall-clock time and satellite counts per constellation.
 */
package com.seldanex.core.protocol

/** 协议位置帧 */
data class LocationFrame(
    val seq: Long,
    val timestampMs: Long,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float,
    val bearingDegrees: Double? = null,
    val speedMetersPerSecond: Double? = null,
    val altitudeMeters: Double? = null,
    val qualityLow: Boolean = false,
    val wallClockMs: Long = 0L,
    /** 按星座统计的卫星数 */
    val satGps: Int = 0,
    val satBeidou: Int = 0,
    val satGlonass: Int = 0,
    val satGalileo: Int = 0,
    val satOther: Int = 0,
) {
    /**
     * Each flag is a distinct single bit, so flags can be OR-ed together. For example, altitude
     * plus speed gives 0x05.
     */
    companion object {
        const val FLAG_HAS_BEARING = 0x02
        const val FLAG_HAS_SPEED = 0x04
        const val FLAG_QUALITY_LOW = 0x08
        const val FLAG_HAS_ALTITUDE = 0x01
    }
}
