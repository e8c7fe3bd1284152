/*
 * Serializable failure payload whose public constructor sets isSuccess to false and stores the
 * CycomiError's numeric code alongside a message.
 */
package com.zenvanex.cycomi.features.webview

import com.zenvanex.cycomi.features.core.CycomiError
import kotlinx.serialization.Serializable

@Serializable
private data class JsApiFailureResponse private constructor(
    val isSuccess: Boolean,
    val resultCode: Int,
    val message: String,
) {
    constructor(resultCode: CycomiError, message: String): this(false, resultCode.code, message)
}
