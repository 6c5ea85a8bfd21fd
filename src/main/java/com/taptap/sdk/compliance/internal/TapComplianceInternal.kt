/*
 * Process-wide settings for the compliance calls (client id, user id, server URL and a listener
 * for numeric message codes), plus a signer that builds an HMAC-SHA1 MAC authorization header.
 */
package com.taptap.sdk.compliance.internal

import android.net.Uri
import android.util.Base64

import com.taptap.sdk.kit.internal.http.TapHttpApi

import java.util.UUID

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object TapComplianceInternal {
    var clientId = ""
    var userId = ""
    var messageListener: ((Int) -> Unit)? = null

    /**
     * With no listener set, the code is dropped.
     */
    fun notifyMessageInternal(code: Int) = messageListener?.invoke(code)
}

var serverUrl = ""

/**
 * Null when serverUrl has no host, for example while it is still empty.
 */
val host: String? get() = Uri.parse(serverUrl).host

/**
 * Builds a new client on every read, so it uses whatever serverUrl and clientId hold at that
 * moment.
 */
val netApi get() = TapHttpApi(serverUrl, TapComplianceInternal.clientId)

/** Signs an https [url] (port 443); null when the key can't. */
fun getAuthorization(url: String, method: String, kid: String, macKey: String): String? =
    runCatching {
        val uri = Uri.parse(url)
        val ts = System.currentTimeMillis() / 1000
        val nonce = UUID.randomUUID()
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(macKey.toByteArray(), "HmacSHA1")) }
        // The signed text is the timestamp in seconds, nonce, method, path?query, host, the fixed
        // port 443 and an empty line, each ending in a newline; any exception, such as
        // SecretKeySpec rejecting an empty key, gives null.
        val sign = mac.doFinal("$ts\n$nonce\n$method\n${uri.encodedPath}?${uri.encodedQuery}\n${uri.host}\n443\n\n".toByteArray())
        "MAC id=\"$kid\",ts=\"$ts\",nonce=\"$nonce\",mac=\"${Base64.encodeToString(sign, Base64.NO_WRAP)}\""
    }.getOrNull()
