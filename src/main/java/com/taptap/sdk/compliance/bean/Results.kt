/*
 * JSON result bodies: remaining play time from a play check, and the anti-addiction token from the
 * token request.
 */
package com.taptap.sdk.compliance.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CheckPlayResult(@SerialName("remain_time") val remainTime: Long)

@Serializable
data class IdentityVerifyState(@SerialName("anti_addiction_token") val antiAddictionToken: String)
