/*
 * Models an announcement whose key pairs id with revision and whose activeAt tests a time against
 * an optional start/end window.
 */
package com.seldanex.core.license.model

data class Announcement(
    val id: Int,
    val title: String,
    val content: String,
    val intervalMinutes: Int,
    val maxPushTimes: Int,
    val startTs: Long,
    val endTs: Long,
    val rev: Int,
    val updatedAt: Long,
) {
    val key: String get() = "$id-$rev"

    fun activeAt(nowEpochSec: Long): Boolean {
        // Bounds of zero or less mean open-ended; the end is exclusive, so endTs 100 rejects now
        // 100.
        if (startTs > 0 && nowEpochSec < startTs) return false
        if (endTs > 0 && nowEpochSec >= endTs) return false
        return true
    }
}
