/*
 * Serves as the empty serializable success response, whose serializer property returns the
 * serializer that kotlinx serialization generates for this class.
 */
package com.zenvanex.cycomi.features.ui

import com.zenvanex.cycomi.features.core.ICommandResponse
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
class RequestVibrationCommandResponse : ICommandResponse {
    override val serializer: KSerializer<RequestVibrationCommandResponse>
        get() = serializer()
}
