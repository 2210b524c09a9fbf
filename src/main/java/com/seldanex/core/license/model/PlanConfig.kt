/*
 * Holds one plan's display settings, and derives from them whether a promotion applies and its
 * label text.
 */
package com.seldanex.core.license.model

/**
 * discountLabel divides discount by ten: 60 gives "6折" and 65 gives "6.5折".
 */
data class PlanConfig(
    val key: String,
    val name: String,
    /** null = 永久 */
    val days: Int?,
    val price: Double,
    val enabled: Boolean,
    val sort: Int,
    val tag: String?,
    /** 原价 */
    val originalPrice: Double? = null,
    /** 折扣百分比（0 = 无折扣） */
    val discount: Int = 0,
    /** 促销名称 */
    val promotionName: String? = null,
) {
    /**
     * hasDiscount is true only when discount is positive and originalPrice exists and is above
     * price.
     */
    val isPerpetual: Boolean get() = days == null

    /** 是否有促销 */
    val hasDiscount: Boolean get() = discount > 0 && originalPrice != null && originalPrice > price

    /** 折扣描述（如"6折"） */
    val discountLabel: String get() = if (discount % 10 == 0) "${discount / 10}折" else "${discount / 10.0}折"
}
