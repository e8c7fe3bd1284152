/*
 * Field-less serializable command response for the open-store-page command, so it returns no data
 * and only exposes its generated kotlinx.serialization serializer through ICommandResponse.
 */
package com.zenvanex.cycomi.features.openPlatformStorePage

import com.zenvanex.cycomi.features.core.ICommandResponse
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
class OpenPlatformStorePageCommandResponse : ICommandResponse {
    override val serializer: KSerializer<OpenPlatformStorePageCommandResponse> get() =
        OpenPlatformStorePageCommandResponse.serializer()
}
