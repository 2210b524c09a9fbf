/*
 * Immutable license check result in which every field except serverTime is nullable and defaults
 * to null, so absent values stay distinct from empty ones.
 */
package com.seldanex.core.license.model

data class LicenseVerifyResponse(
    val status: String? = null,
    val machineCode: String? = null,
    val features: List<String>? = null,
    val licenseToken: String? = null,
    val expireTs: Long? = null,
    val error: String? = null,
    val message: String? = null,
    val expiredFrom: String? = null,
    val licenseGrant: String? = null,
    val serverTime: Long = 0
)
