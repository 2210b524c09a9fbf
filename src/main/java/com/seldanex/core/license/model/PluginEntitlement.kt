/*
 * Holds a plugin's license state as read from JSON and builds the text shown for it. parse fills
 * each field, using defaults when a field is absent. statusText chooses wording by the reason
 * code, and withExpiry appends the date from expiryLabel when there is one.
 */
package com.seldanex.core.license.model

import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 插件授权状态。
 *
 * [expireAt] 为到期的 Unix 秒；<= 0 时不显示到期日期。
 */
data class PluginEntitlement(
    val pluginId: String,
    val granted: Boolean,
    val reason: String,
    val expireAt: Long = 0,
    val remainDays: Int = 0,
    val trialDays: Int = 0,
    val perpetual: Boolean = false,
    val serverTime: Long = 0,
) {
    /** 是否允许安装插件（等同 granted）。 */
    val canInstall: Boolean get() = granted

    /**
     * Returns an empty string when there is no expiry, and callers treat that as "show no date".
     */
    fun expiryLabel(): String {
        if (expireAt <= 0) return ""
        val f = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // expireAt is in seconds, so it is multiplied by 1000 for Date. The date is formatted in
        // the device's default time zone.
        return f.format(Date(expireAt * 1000))
    }

    /** 授权状态的展示文本。 */
    fun statusText(): String = when (reason) {
        "FREE" -> "免费"
        "PURCHASED" -> if (perpetual) "已购买" else withExpiry("已购买")
        "TRIAL" -> withExpiry("试用中")
        "TRIAL_AVAILABLE" -> "可试用 $trialDays 天"
        "TRIAL_EXPIRED" -> withExpiry("试用已结束")
        else -> "需购买"
    }

    /** 有到期日期时附加到文本后。 */
    private fun withExpiry(s: String): String {
        // For PURCHASED that is not perpetual, TRIAL and TRIAL_EXPIRED, the text stays bare when
        // expireAt is zero or less.
        val d = expiryLabel()
        return if (d.isNotEmpty()) "$s · 到期 $d" else s
    }

    companion object {
        /**
         * Each flag and number is wrapped in runCatching, so a failing read falls back to false or
         * 0 instead of aborting the parse.
         */
        fun parse(json: JSONObject) = PluginEntitlement(
            pluginId = json.txt("plugin_id"),
            granted = runCatching { json.optBoolean("granted", false) }.getOrDefault(false),
            reason = json.txt("reason"),
            expireAt = runCatching { json.optLong("expire_at", 0) }.getOrDefault(0L),
            remainDays = runCatching { json.optInt("remain_days", 0) }.getOrDefault(0),
            trialDays = runCatching { json.optInt("trial_days", 0) }.getOrDefault(0),
            perpetual = runCatching { json.optBoolean("perpetual", false) }.getOrDefault(false),
            serverTime = runCatching { json.optLong("server_time", 0) }.getOrDefault(0L),
        )
    }
}
