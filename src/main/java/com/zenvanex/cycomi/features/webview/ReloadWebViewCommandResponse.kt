/*
 * The reload command's response carries no fields. serializer returns its generated serializer for
 * encoding through ICommandResponse.
 */
package com.zenvanex.cycomi.features.webview

import com.zenvanex.cycomi.features.core.ICommandResponse
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
class ReloadWebViewCommandResponse : ICommandResponse {
    override val serializer: KSerializer<ReloadWebViewCommandResponse>
        get() = ReloadWebViewCommandResponse.serializer()
}
