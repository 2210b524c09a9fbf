package com.seldanex.core.license.model

/**
 * 群二维码接口的响应字段。
 */
data class GroupQrResponse(
    val qrcodeUrl: String? = null,
    val groupName: String? = null,
    val fallbackWechatId: String? = null,
    val expiresAt: Long? = null,
    val qrcodeImageB64: String? = null,
)
