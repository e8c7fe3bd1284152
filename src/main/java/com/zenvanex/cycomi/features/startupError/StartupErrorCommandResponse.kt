/*
 * Empty serializable response for the startup-error command; it has no fields and returns its own
 * generated serializer through the interface property.
 */
package com.zenvanex.cycomi.features.startupError

import com.zenvanex.cycomi.features.core.ICommandResponse
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
class StartupErrorCommandResponse : ICommandResponse {
    override val serializer: KSerializer<StartupErrorCommandResponse>
        get() = StartupErrorCommandResponse.serializer()
}
