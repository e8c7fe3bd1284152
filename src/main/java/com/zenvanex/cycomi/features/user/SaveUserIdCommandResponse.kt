/*
 * Success response of SaveUserIdCommand with no fields; its serializer property returns the
 * generated serializer, so it encodes as an empty object.
 */
package com.zenvanex.cycomi.features.user

import com.zenvanex.cycomi.features.core.ICommandResponse
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Suppress("unused")
@Serializable
class SaveUserIdCommandResponse : ICommandResponse {
    override val serializer: KSerializer<SaveUserIdCommandResponse> get() = serializer()
}
