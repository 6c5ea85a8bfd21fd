// Stand-in for the SDK kit's HTTP call; it blocks.
package com.taptap.sdk.kit.internal.http.call

import com.taptap.sdk.kit.internal.http.TapHttpException
import com.taptap.sdk.kit.internal.http.TapHttpRequest
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class TapHttpCall<T>(
    val request: TapHttpRequest,
    val parser: TapHttpParser.SdkDefaultParser<T>,
    val retry: TapHttpRetry.SdkDefault,
) {
    fun enqueueResult() =
        runCatching {
            val connection = send(retry.backoff)
            val code = connection.responseCode
            if (code >= 400) throw TapHttpException.ServerError(code, TapJson.json.decodeFromString(connection.errorStream.reader().readText()))
            parser.decode(TapJson.json.parseToJsonElement(connection.inputStream.reader().readText()))
        }

    private fun send(waits: List<Long>): HttpURLConnection =
        try {
            (URL(request.fullUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = request.method
                readTimeout = 10000
                request.headers.forEach(::setRequestProperty)
                request.body?.let {
                    doOutput = true
                    outputStream.write("$it".toByteArray())
                }
                responseCode
            }
        } catch (e: IOException) {
            if (waits.isEmpty()) throw e
            Thread.sleep(waits[0])
            send(waits.drop(1))
        }
}
