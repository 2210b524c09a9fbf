/*
 * Turns the "plans" array of a JSON response into PayPlan entries, then into PlanConfig values for
 * display. listFrom skips array items that are not objects or have no non-empty key. purchasableOf
 * narrows that list to plans that are purchasable and cost more than zero.
 */
package com.seldanex.core.license.model

import org.json.JSONObject

data class PayPlan(
    val key: String,
    val name: String,
    val price: Double,
    /** null = 永久 */
    val days: Int?,
    val tag: String?,
    val purchasable: Boolean,
    val reason: String?,
    val hint: String?,
    /** 原价（高于实际价格时非空） */
    val originalPrice: Double? = null,
    /** 折扣百分比（0 = 无折扣） */
    val discount: Int = 0,
    /** 促销名称 */
    val promotionName: String? = null,
) {
    val isPerpetual: Boolean get() = days == null

    /**
     * Sort is fixed at 0, and enabled copies purchasable.
     */
    fun toPlanConfig(): PlanConfig = PlanConfig(
        key = key,
        name = name,
        days = days,
        price = price,
        enabled = purchasable,
        sort = 0,
        tag = tag,
        originalPrice = originalPrice,
        discount = discount,
        promotionName = promotionName,
    )

    companion object {
        // Yields null for a missing key, a JSON null, an empty string or the literal text "null",
        // so optional text fields never hold blanks.
        private fun JSONObject.optStr(key: String): String? =
            if (isNull(key)) null
            else optString(key, "").takeIf { it.isNotEmpty() && it != "null" }

        fun listFrom(json: JSONObject): List<PayPlan> {
            val arr = json.optJSONArray("plans") ?: return emptyList()
            // The result can be shorter than the array, because mapNotNull drops the skipped
            // items.
            return (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val key = o.optString("key", "").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                // final_price wins over price, then 0.0. A missing or null days, or a days of zero
                // or less, leaves days null, which means perpetual. With price 100 and final_price
                // 60, originalPrice becomes 100.
                PayPlan(
                    key = key,
                    name = o.optString("name", key),
                    price = o.optDouble("final_price", o.optDouble("price", 0.0)),
                    days = if (o.isNull("days")) null else o.optInt("days", 0).takeIf { it > 0 },
                    tag = o.optStr("tag"),
                    purchasable = o.optBoolean("purchasable", false),
                    reason = o.optStr("reason"),
                    hint = o.optStr("hint"),
                    originalPrice = o.optDouble("price", 0.0).takeIf { it > 0 && it > o.optDouble("final_price", 0.0) },
                    discount = o.optInt("discount", 0),
                    promotionName = o.optStr("promotion_name"),
                )
            }
        }

        /** 仅返回当前可购买的套餐（purchasable 且 price > 0）。 */
        fun purchasableOf(json: JSONObject): List<PayPlan> =
            listFrom(json).filter { it.purchasable && it.price > 0 }
    }
}
