/*
 * Drives the compliance API through one script: fetch a token, run two play checks, then report a
 * manual verification failure, recording every callback result and listener message as a line.
 * ComplianceExample runs the script against a server named by system properties. ComplianceTest
 * runs it against a MockWebServer with queued replies and checks both the lines and the requests
 * sent. Each run overwrites the shared globals.
 */
package com.taptap.sdk.compliance.api

import com.taptap.sdk.compliance.internal.TapComplianceInternal
import com.taptap.sdk.compliance.internal.serverUrl
import com.taptap.sdk.compliance.model.PlayLogModel
import com.taptap.sdk.compliance.model.UserModel
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.AccessToken

import kotlinx.coroutines.runBlocking

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * Returns the lines in the order they occurred. The default failure is a TapTapException, so its
 * message shows as a failed line.
 */
fun play(server: String, kid: String, macKey: String, userId: String, failure: Throwable = TapTapException("manual")) =
    mutableListOf<String>().apply {
        fun say(line: String) = println(line).also { add(line) }

        // Success logs the result's toString and then runs onResult; this is how the token
        // callback stores the current user. Failure logs the exception message.
        fun <T> callback(onResult: (T) -> Unit = {}) =
            object : TapTapCallback<T> {
                override fun onSuccess(t: T) = say("$t").also { onResult(t) }

                override fun onFail(exception: TapTapException) = say("failed: ${exception.message}")
            }
        serverUrl = server
        TapComplianceInternal.clientId = "example"
        TapComplianceInternal.userId = userId
        TapComplianceInternal.messageListener = { say("message: $it") }
        runBlocking {
            IdentityVerifyApi.getTokenWithTapToken(AccessToken(kid, macKey), callback { UserModel.currentUser = UserModel(it.antiAddictionToken) })
            // Runs every task already posted to the main looper before the play checks begin.
            ShadowLooper.idleMainLooper()
            repeat(2) { identityVerifyCheckPlay(callback()) }
            notifyManualVerifyFailure(failure, callback())
        }
    }

@RunWith(RobolectricTestRunner::class)
class ComplianceExample {
    @Test
    fun run() {
        with(System.getProperties()) { play(getProperty("server", ""), getProperty("kid", ""), getProperty("macKey", ""), getProperty("userId", "")) }
    }
}

@RunWith(RobolectricTestRunner::class)
class ComplianceTest {
    private val server = MockWebServer()

    private fun play(kid: String, vararg answers: Pair<Int, String>, failure: Throwable = TapTapException("manual")): String {
        for ((code, body) in answers) server.enqueue(MockResponse().setResponseCode(code).setBody(body))
        return play(server.url("").toString().dropLast(1), kid, "m", "u", failure).toString()
    }

    @Test
    fun jobs() {
        val beat = 200 to """{"remain_time":9}"""
        assertEquals(
            "[IdentityVerifyState(antiAddictionToken=a), CheckPlayResult(remainTime=9), CheckPlayResult(remainTime=9), failed: manual]",
            play("k", 200 to """{"anti_addiction_token":"a"}""", beat, beat),
        )
        // The first two requests taken are the token request and the first play check.
        val (token, sent) = List(2) { server.takeRequest() }
        assertEquals("/real-name/v1/anti-addiction-token-taptap?user_identifier=u&client_id=example", token.path)
        // take(10) covers exactly MAC id="k", since the timestamp, nonce and signature that follow
        // change on every run.
        assertEquals("MAC id=\"k\"", token.getHeader("Authorization")!!.take(10))
        assertEquals("a", sent.getHeader("X-TAP-Anti-Addiction-Token"))
        assertEquals("""{"session_id":"${PlayLogModel.sessionId}","user_identifier":"u"}""", sent.body.readUtf8())
    }

    @Test
    fun errorPaths() {
        val expired = 401 to """{"error":"token_expired"}"""
        // The manual failure here is an Error, not a TapTapException, and the expected list has no
        // line for it. The 500 reply is a ServerError, not an IOException, so the stub call fails
        // without using its backoff list.
        assertEquals("[failed: no valid access token found, message: 9001, failed: checkPlay failed, cause=500 down]", play("", expired, 500 to """{"error":"down"}""", failure = Error()))
        val invalidTime = 400 to """{"error":"invalid_time"}"""
        // The token failure line is the ServerError message: status code and error field joined by
        // a space.
        assertEquals("[failed: 400 invalid_time, message: 9001, message: 9001, failed: manual]", play("k", invalidTime, invalidTime, expired, expired))
    }
}
