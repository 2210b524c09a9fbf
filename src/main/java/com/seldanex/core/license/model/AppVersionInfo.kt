package com.seldanex.core.license.model

/**
 * 单个渠道的版本元数据。
 */
data class AppVersionInfo(
    val channel: String,
    val versionCode: Int,
    val versionName: String?,
    val url: String?,
    val size: Long,
    val sha256: String?,
    val notes: String?,
    val publishedAt: Long?,
    /**
     * 升级包对应的应用包名；缺省为 null。
     */
    val applicationId: String? = null,
)
