/*
 * Keeps one session id per process, a global current user, and a local token check that needs both
 * kid and macKey non-empty.
 */
package com.taptap.sdk.compliance.model

import com.taptap.sdk.login.AccessToken

import java.util.UUID

object PlayLogModel {
    val sessionId = UUID.randomUUID().toString()
}

class UserModel(val accessToken: String) {
    companion object {
        var currentUser: UserModel? = null
    }
}

object TapLoginModel {
    fun checkAccessTokenLocally(token: AccessToken?) = token != null && token.kid.isNotEmpty() && token.macKey.isNotEmpty()
}
