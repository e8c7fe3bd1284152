/*
 * Serializable response holding the code and state strings; its serializer property returns this
 * class's plugin-generated serializer, so code holding only an ICommandResponse can encode it.
 */
package com.zenvanex.cycomi.features.authentication

import com.zenvanex.cycomi.features.core.ICommandResponse
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/** Web認証画面を開くコマンドに対するレスポンス情報を保持します。 */
@Serializable
internal data class OpenWebAuthenticationViewCommandResponse(
    val code: String,
    val state: String,
) : ICommandResponse {
    override val serializer: KSerializer<OpenWebAuthenticationViewCommandResponse>
        get() = serializer()
}
