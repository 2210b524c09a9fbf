/*
 * Converts a location fix to and from a flat JSON object without a JSON library. toJson builds the
 * text by string concatenation, adding a "type" tag and writing absent alt, bearing and speed as
 * the literal null. fromJson reads each key with its own regex search, so key order does not
 * matter. Any key that is missing or unparseable falls back to a default instead of failing.
 */
package com.seldanex.core.protocol

/** JSON 协议位置帧 */
data class JsonLocationFrame(
    val ts: Long,                      // 毫秒时间戳
    val lat: Double,                   // 纬度
    val lng: Double,                   // 经度
    val alt: Double? = null,           // 海拔
    val accuracy: Float,               // 精度
    val bearing: Double? = null,       // 方向角
    val speed: Double? = null,         // 速度
    val src: String = "fused",         // 定位源
    val seq: Long,                     // 序号
    val satGps: Int = 0,
    val satBeidou: Int = 0,
    val satGlonass: Int = 0,
    val satGalileo: Int = 0,
    val satOther: Int = 0,
) {
    /**
     * Numbers are written with Kotlin's default toString, so lat 31.2 becomes 31.2 and a Float
     * accuracy of 5 becomes 5.0.
     */
    fun toJson(): String = buildString {
        append("{\"type\":\"$TYPE\"")
        append(",\"ts\":$ts")
        append(",\"lat\":$lat")
        append(",\"lng\":$lng")
        // A null altitude produces the bare token null, which fromJsonNum turns back into null.
        append(",\"alt\":${alt ?: "null"}")
        append(",\"accuracy\":$accuracy")
        append(",\"bearing\":${bearing ?: "null"}")
        append(",\"speed\":${speed ?: "null"}")
        append(",\"src\":\"$src\"")
        append(",\"seq\":$seq")
        append(",\"satGps\":$satGps")
        append(",\"satBeidou\":$satBeidou")
        append(",\"satGlonass\":$satGlonass")
        append(",\"satGalileo\":$satGalileo")
        append(",\"satOther\":$satOther")
        append("}")
    }

    companion object {
        const val TYPE = "location"

        private fun fromJsonNum(json: String, key: String): Double? {
            // The match is the first occurrence anywhere in the text. The character class accepts
            // signs and exponents, so "lat": -3.5e1 parses as -35.0.
            val pattern = "\"$key\"\\s*:\\s*(-?[0-9.eE+-]+|null)"
            val m = pattern.toRegex().find(json) ?: return null
            // Both the null literal and a capture that is not a valid number, such as 1.2.3, give
            // null.
            val s = m.groupValues[1].takeIf { it != "null" } ?: return null
            return s.toDoubleOrNull()
        }

        private fun fromJsonStr(json: String, key: String): String? {
            // The capture stops at the next quote character, so a value containing a quote is cut
            // short there.
            val pattern = "\"$key\"\\s*:\\s*\"([^\"]*)\""
            val m = pattern.toRegex().find(json) ?: return null
            return m.groupValues[1]
        }

        /**
         * Missing ts, seq, lat, lng and accuracy become 0, and a missing src becomes "fused".
         * Satellite counts are truncated, so 7.9 becomes 7.
         */
        fun fromJson(json: String): JsonLocationFrame = JsonLocationFrame(
            ts = fromJsonNum(json, "ts")?.toLong() ?: 0L,
            lat = fromJsonNum(json, "lat") ?: 0.0,
            lng = fromJsonNum(json, "lng") ?: 0.0,
            alt = fromJsonNum(json, "alt"),
            accuracy = (fromJsonNum(json, "accuracy") ?: 0.0).toFloat(),
            bearing = fromJsonNum(json, "bearing"),
            speed = fromJsonNum(json, "speed"),
            src = fromJsonStr(json, "src") ?: "fused",
            seq = fromJsonNum(json, "seq")?.toLong() ?: 0L,
            satGps = (fromJsonNum(json, "satGps") ?: 0.0).toInt(),
            satBeidou = (fromJsonNum(json, "satBeidou") ?: 0.0).toInt(),
            satGlonass = (fromJsonNum(json, "satGlonass") ?: 0.0).toInt(),
            satGalileo = (fromJsonNum(json, "satGalileo") ?: 0.0).toInt(),
            satOther = (fromJsonNum(json, "satOther") ?: 0.0).toInt(),
        )
    }
}
