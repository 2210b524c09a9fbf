package com.seldanex.core.license.model

/**
 * 软到期提醒——距离自然过期日剩余天数。
 */
data class ExpireReminder(
    /** 自然过期时间戳。 */
    val expireTs: Long,
    /** 剩余整天数。 */
    val remainingDays: Long,
    /** 是否处于"最后一周"。 */
    val inFinalWeek: Boolean,
)
