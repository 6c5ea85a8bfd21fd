// Stand-in for the SDK kit's extensions.
package com.taptap.sdk.kit.internal.extensions

import com.taptap.sdk.kit.internal.http.TapHttpException

fun Throwable.isTokenExpired() = this is TapHttpException.ServerError && code == 401
