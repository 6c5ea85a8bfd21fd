// Stand-in for the SDK kit's HTTP client and request.
package com.taptap.sdk.kit.internal.http

import android.net.Uri

import com.taptap.sdk.kit.internal.exception.TapTapException

import kotlinx.serialization.Serializable

import org.json.JSONObject

class TapHttpApi(val baseUrl: String, val clientId: String) {
    fun get(path: String) = TapHttpRequest("GET", baseUrl + path, clientId)

    fun postJson(path: String) = TapHttpRequest("POST", baseUrl + path, clientId)
}

class TapHttpRequest(val method: String, private val url: String, private val clientId: String) {
    val headers = mutableMapOf<String, String>()
    private var query = ""
    var body: JSONObject? = null
    val backoffHandler = listOf(500L, 1000L)

    val fullUrl get() = "$url?${query}client_id=${Uri.encode(clientId)}"

    fun addHeader(name: String, value: String) = apply { headers[name] = value }

    fun addQuery(name: String, value: String) = apply { query += "$name=${Uri.encode(value)}&" }

    fun addBody(json: JSONObject) = apply { body = json }
}

@Serializable
class ServerErrorBody(val error: String)

object TapHttpException {
    class ServerError(val code: Int, val error: ServerErrorBody) : TapTapException("$code ${error.error}")
}
