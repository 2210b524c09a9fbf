/*
 * Immutable holder of seven text fields, each defaulting to an empty string, so a config can be
 * built with only some fields set.
 */
package com.seldanex.core.license.model

data class GuideConfig(
    val headline: String = "",        // 主标题
    val titleHint: String = "",       // 标题提示
    val priceTitle: String = "",      // 价格标题
    val priceNote: String = "",       // 价格说明
    val steps: String = "",           // 步骤说明
    val contactWechat: String = "",   // 联系人微信号
    val notice: String = ""           // 注意事项
)
