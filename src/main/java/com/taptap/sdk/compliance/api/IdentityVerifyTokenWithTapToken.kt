/*
 * Requests the anti-addiction token state for a Tap login AccessToken and signs the request with a
 * MAC Authorization header. The token is first checked locally. The same endpoint URL is then
 * rebuilt with Uri.Builder so that getAuthorization can sign it for GET, and the resulting headers
 * go on the netApi request. Success and most failures reach the callback on the main thread
 * through dispatchMain. A server "invalid_time" error retries once, controlled by the shared
 * IdentityVerifyApi.tapAuthRequestRetryCount.
 */
package com.taptap.sdk.compliance.api

import android.net.Uri

import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.compliance.extensions.dispatchMain
import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.getAuthorization
import com.taptap.sdk.compliance.internal.host
import com.taptap.sdk.compliance.internal.netApi
import com.taptap.sdk.compliance.model.TapLoginModel
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.http.TapHttpException
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.login.AccessToken

import kotlinx.serialization.json.decodeFromJsonElement

@Suppress("RedundantSuspendModifier")
@JvmName("identityVerifyTokenWithTapToken")
internal suspend fun identityVerifyTokenWithTapToken(
    token: AccessToken?,
    callback: TapTapCallback<IdentityVerifyState>,
) {
    // If the local check fails, no request is sent, and onFail runs directly on the calling
    // coroutine rather than through dispatchMain.
    if (!TapLoginModel.checkAccessTokenLocally(token)) {
        callback.onFail(TapTapException("no valid access token found"))
        return
    }

    // The MAC authorization is signed over the full request URL
    val headers = run {
        // A null token, or a null result from getAuthorization, leaves headers empty, and the
        // request then goes out with no Authorization header.
        if (token == null) {
            return@run null
        }
        val urlBuilder =
            Uri.Builder()
                .scheme("https")
                .authority(host)
                .path("/real-name/v1/anti-addiction-token-taptap")
        // The signed URL includes user_identifier only when it is non-empty, and client_id always.
        // For userId "u1" it ends in ?user_identifier=u1&client_id= followed by the client id.
        if (TapComplianceInternal.userId.isNotEmpty()) {
            urlBuilder.appendQueryParameter(
                "user_identifier",
                TapComplianceInternal.userId,
            )
        }
        urlBuilder.appendQueryParameter(
            "client_id",
            TapComplianceInternal.clientId,
        )

        val urlString = urlBuilder.build().toString()
        getAuthorization(
            urlString,
            "GET",
            token.kid,
            token.macKey,
        )
            ?.let { mutableMapOf("Authorization" to it) }
    } ?: mutableMapOf()

    val request = netApi.get("/real-name/v1/anti-addiction-token-taptap")
    for ((key, value) in headers) {
        request.addHeader(key, value)
    }
    request.addQuery("user_identifier", TapComplianceInternal.userId)
    val param =
        request.addHeader(
            "X-TAP-Anti-Addiction-Token",
            UserModel.currentUser?.accessToken ?: "",
        )
    val call =
        TapHttpCall(
            param,
            TapHttpParser.SdkDefaultParser<IdentityVerifyState> { TapJson.json.decodeFromJsonElement(it) },
            TapHttpRetry.SdkDefault(param.backoffHandler),
        )

    val result = call.enqueueResult()
    result.onSuccess { state ->
        dispatchMain {
            callback.onSuccess(state)
        }
    }
    val error = result.exceptionOrNull()
    if (error != null) {
        when {
            // The counter starts at 1. A first "invalid_time" error lowers it to 0 and calls this
            // function again. If that call fails the same way, the count is 0, so it falls through
            // to the else branch.
            error is TapHttpException.ServerError && error.error.error == "invalid_time" &&
                IdentityVerifyApi.tapAuthRequestRetryCount > 0 -> {
                IdentityVerifyApi.tapAuthRequestRetryCount--
                IdentityVerifyApi.getTokenWithTapToken(token, callback)
            }
            else -> {
                // This resets the counter for later calls. A successful response does not reset
                // it.
                IdentityVerifyApi.tapAuthRequestRetryCount = 1
                dispatchMain {
                    (error as? TapTapException)?.let { callback.onFail(it) }
                }
            }
        }
    }
}

/**
 * The object holds retry state at process level, so every call to identityVerifyTokenWithTapToken
 * reads and changes the same tapAuthRequestRetryCount.
 */
object IdentityVerifyApi {
    var tapAuthRequestRetryCount = 1

    suspend fun getTokenWithTapToken(token: AccessToken?, callback: TapTapCallback<IdentityVerifyState>) =
        identityVerifyTokenWithTapToken(token, callback)
}
