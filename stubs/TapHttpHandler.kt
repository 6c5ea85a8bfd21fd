// Stand-in for the SDK kit's response parser and retry policy.
package com.taptap.sdk.kit.internal.http.hanlder

import kotlinx.serialization.json.JsonElement

object TapHttpParser {
    class SdkDefaultParser<T>(val decode: (JsonElement) -> T)
}

object TapHttpRetry {
    class SdkDefault(val backoff: List<Long>)
}
