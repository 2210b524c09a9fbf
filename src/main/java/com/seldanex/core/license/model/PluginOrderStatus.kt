/*
 * Builds an order-status record from a JSON response. Amount, paid, delivered and expiry fall back
 * to zero or false when a key is absent, so a partial payload still yields a complete record.
 */
package com.seldanex.core.license.model

import org.json.JSONObject

/**
 * 插件订单状态查询响应。
 */
data class PluginOrderStatus(
    val outTradeNo: String,
    val pluginId: String,
    val amount: Double,
    val status: String,
    val paid: Boolean,
    val delivered: Boolean,
    val expireAt: Long
) {
    companion object {
        /**
         * Each of those reads is also wrapped in runCatching, so the same default is used if the
         * lookup throws.
         */
        fun parse(json: JSONObject): PluginOrderStatus = PluginOrderStatus(
            outTradeNo = json.txt("out_trade_no"),
            pluginId = json.txt("plugin_id"),
            amount = runCatching { json.optDouble("amount", 0.0) }.getOrDefault(0.0),
            status = json.txt("status"),
            paid = runCatching { json.optBoolean("paid", false) }.getOrDefault(false),
            delivered = runCatching { json.optBoolean("delivered", false) }.getOrDefault(false),
            expireAt = runCatching { json.optLong("expire_at", 0L) }.getOrDefault(0L)
        )
    }
}
