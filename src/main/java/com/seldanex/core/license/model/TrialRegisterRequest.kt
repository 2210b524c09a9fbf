package com.seldanex.core.license.model

/**
 * 注册激活试用请求。
 */
data class TrialRegisterRequest(
    val deviceModel: String,
    val fpDims: Map<String, String>
)
