/*
 * Serializable success payload wrapping an ICommandResponse, whose public constructor sets
 * isSuccess to true so callers supply only the data.
 */
package com.zenvanex.cycomi.features.webview

import com.zenvanex.cycomi.features.core.ICommandResponse
import kotlinx.serialization.Serializable

@Serializable
private data class JsApiSuccessResponse<SuccessType: ICommandResponse> private constructor(
    val isSuccess: Boolean,
    val data: SuccessType
) {
    constructor(data: SuccessType): this(true, data)
}
