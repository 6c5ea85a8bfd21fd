/*
 * Sends an anti-addiction heartbeat for the current play session and hands the parsed
 * CheckPlayResult to the callback. The JSON body starts from the serialized session id, with
 * user_identifier added, and the anti-addiction token goes in a header. The request runs through
 * TapHttpCall with the SDK's default parser and retry. An expired token is passed to
 * TapComplianceInternal as code 9001, and any other failure goes to onFail.
 */
package com.taptap.sdk.compliance.api

import com.taptap.sdk.compliance.bean.CheckPlayResult
import com.taptap.sdk.compliance.bean.request.HeartbeatRequestParams
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.netApi
import com.taptap.sdk.compliance.model.PlayLogModel
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.isTokenExpired
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.decodeFromJsonElement

import org.json.JSONObject

@Suppress("RedundantSuspendModifier")
@JvmName("identityVerifyCheckPlay")
internal suspend fun identityVerifyCheckPlay(
    callback: TapTapCallback<CheckPlayResult>,
) {
    // If serialization throws, the error is logged and body stays null, so the heartbeat still
    // goes out carrying only user_identifier.
    val body =
        try {
            TapJson.json.encodeToString(HeartbeatRequestParams(PlayLogModel.sessionId))
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
    val request = netApi.postJson("/anti-addiction/v1/heartbeat")
    // The serialized string is parsed back into a JSONObject so that user_identifier can be added
    // next to its fields.
    val postBody = if (body != null) JSONObject(body) else JSONObject()
    postBody.put("user_identifier", TapComplianceInternal.userId)
    request.addBody(postBody)
    val param =
        request.addHeader(
            "X-TAP-Anti-Addiction-Token",
            UserModel.currentUser?.accessToken ?: "",
        )
    val call =
        TapHttpCall(
            param,
            TapHttpParser.SdkDefaultParser<CheckPlayResult> { TapJson.json.decodeFromJsonElement(it) },
            TapHttpRetry.SdkDefault(param.backoffHandler),
        )
    val result = call.enqueueResult()
    // Success and failure are exclusive here, so the callback receives at most one call, and none
    // at all when the token has expired.
    result.onSuccess { callback.onSuccess(it) }
    val exception = result.exceptionOrNull()
    if (exception != null) {
        // An expired token is reported to the SDK instead of the caller
        if (exception.isTokenExpired()) {
            TapComplianceInternal.notifyMessageInternal(9001)
        } else {
            callback.onFail(
                TapTapException("checkPlay failed, cause=${exception.message}"),
            )
        }
    }
}
