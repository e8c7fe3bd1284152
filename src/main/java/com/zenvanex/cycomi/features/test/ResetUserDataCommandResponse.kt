/*
 * Defines an empty serializable command response.
 */
package com.zenvanex.cycomi.features.test

import com.zenvanex.cycomi.features.core.ICommandResponse

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Reset user data command response JSON class.
 */
@Serializable
internal class ResetUserDataCommandResponse : ICommandResponse {
    /**
     * Returns the generated serializer; this class has no properties, so an instance encodes as an
     * empty JSON object.
     */
    override val serializer: KSerializer<ResetUserDataCommandResponse>
        get() = serializer()
}
