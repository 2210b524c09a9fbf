/*
 * Holds the fields of a reply to a trial registration request; every field is nullable and
 * defaults to null, so a reply that carries only some of them still builds.
 */
package com.seldanex.core.license.model

data class TrialRegisterResponse(
    val trialId: String? = null,
    val trialStartTs: Long? = null,
    val trialExpireTs: Long? = null,
    val machineCode: String? = null,
    val licenseToken: String? = null,
    val status: String? = null,
    val credReissueWaitSec: Long? = null,
    val error: String? = null,
    val existingTrialStatus: String? = null,
    val existingTrialExpireTs: Long? = null,
    val matchedDims: Int? = null,
    val message: String? = null,
    val licenseGrant: String? = null,
)
