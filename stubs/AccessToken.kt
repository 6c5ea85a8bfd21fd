// Stand-in for the login module's access token.
package com.taptap.sdk.login

class AccessToken(val kid: String, val macKey: String)
