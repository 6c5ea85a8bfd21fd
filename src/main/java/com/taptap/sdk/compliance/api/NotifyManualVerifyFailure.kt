/*
 * Passes a failure to the callback only when it is a TapTapException; any other Throwable, or a
 * null callback, ends with nothing reported.
 */
package com.taptap.sdk.compliance.api

import com.taptap.sdk.compliance.bean.IdentityVerifyState
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException

@Suppress("RedundantSuspendModifier")
internal suspend fun notifyManualVerifyFailure(
    e: Throwable,
    callback: TapTapCallback<IdentityVerifyState>?,
) {
    val exception = e as? TapTapException
    if (exception != null) {
        callback?.onFail(exception)
    }
}
