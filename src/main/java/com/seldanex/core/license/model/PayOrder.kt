/*
 * Immutable payment order built from a JSON object by parse, with flags derived from status;
 * missing keys fall back to empty strings, zero, false or null.
 */
package com.seldanex.core.license.model

import org.json.JSONObject

data class PayOrder(
    val outTradeNo: String = "",
    val plan: String = "",
    val planName: String = "",
    val amount: String = "",
    val qrContent: String = "",
    val qrPngB64: String? = null,
    val expireAt: Long = 0L,
    val status: String = "",
    val done: Boolean = false,
    val expired: Boolean = false,
    val error: String? = null,
    val activationExpireTs: Long? = null,
    val perpetual: Boolean = false
) {
    /**
     * Counts "PAID_FAILED" as paid as well, so such an order has both isPaid and isFailed true.
     */
    val isPaid: Boolean
        get() = status == "TRADE_SUCCESS" || status == "DONE" || status == "PAID_FAILED"

    val isFailed: Boolean
        get() = status == "PAID_FAILED"

    companion object {
        /**
         * fallbackOutTradeNo is used only when out_trade_no is absent, and empty qr_png_b64 or
         * error strings become null.
         */
        fun parse(json: JSONObject, fallbackOutTradeNo: String = ""): PayOrder {
            // When there is no activation object, activationExpireTs is null and perpetual is
            // false.
            val act = json.optJSONObject("activation")
            return PayOrder(
                outTradeNo = json.optString("out_trade_no", fallbackOutTradeNo),
                plan = json.optString("plan", ""),
                planName = json.optString("plan_name", ""),
                amount = json.optString("amount", ""),
                qrContent = json.optString("qr_content", ""),
                qrPngB64 = json.optString("qr_png_b64", "").ifEmpty { null },
                expireAt = json.optLong("expire_at", 0L),
                status = json.optString("status", ""),
                done = json.optBoolean("done", false),
                expired = json.optBoolean("expired", false),
                error = json.optString("error", "").ifEmpty { null },
                activationExpireTs = if (act != null && !act.isNull("expire_ts")) act.optLong("expire_ts", 0L) else null,
                perpetual = act?.optBoolean("perpetual", false) ?: false
            )
        }
    }
}
