/*
 * Empty serializable response whose serializer property returns the serializer generated for this
 * class.
 */
package com.zenvanex.cycomi.features.webview

import com.zenvanex.cycomi.features.core.ICommandResponse

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
class DeleteWebViewCacheStorageCommandResponse : ICommandResponse {
    override val serializer: KSerializer<DeleteWebViewCacheStorageCommandResponse>
        get() = serializer()
}
