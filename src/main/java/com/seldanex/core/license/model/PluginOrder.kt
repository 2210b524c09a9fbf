/*
 * Builds a plugin payment order from server JSON. Every field except the trade number falls back
 * to a default when its key is absent or unreadable.
 */
package com.seldanex.core.license.model

import org.json.JSONObject

data class PluginOrder(
    val outTradeNo: String,
    val pluginId: String,
    val pluginName: String,
    val amount: Double,
    val qrContent: String,
    val qrPngB64: String? = null,
    val expireAt: Long,
    val reused: Boolean,
) {
    companion object {
        fun parse(json: JSONObject): PluginOrder {
            val outTradeNo = json.txt("out_trade_no")
            // Unlike PluginInfo.parse, this throws an IllegalStateException rather than returning
            // null, so callers must catch it.
            if (outTradeNo.isBlank()) error("ORDER_NO_MISSING")
            return PluginOrder(
                outTradeNo  = outTradeNo,
                pluginId    = json.txt("plugin_id"),
                pluginName  = json.txt("plugin_name"),
                amount      = runCatching {
                    json.txt("amount").toDoubleOrNull() ?: json.optDouble("amount", 0.0)
                }.getOrDefault(0.0),
                qrContent   = json.txt("qr_content"),
                qrPngB64    = json.txt("qr_png_b64").takeIf { it.isNotEmpty() },
                expireAt    = runCatching { json.optLong("expire_at", 0L) }.getOrDefault(0L),
                reused      = runCatching { json.optBoolean("reused", false) }.getOrDefault(false),
            )
        }
    }
}
