// Stand-in for the SDK kit's logger.
package com.taptap.sdk.kit.internal

import android.util.Log

object TapLogger {
    fun loge(tag: String, throwable: Throwable) = Log.e(tag, "", throwable)
}
