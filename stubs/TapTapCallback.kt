// Stand-in for the SDK kit's callback.
package com.taptap.sdk.kit.internal.callback

import com.taptap.sdk.kit.internal.exception.TapTapException

interface TapTapCallback<T> {
    fun onSuccess(t: T)

    fun onFail(exception: TapTapException)
}
