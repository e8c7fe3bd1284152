/*
 * Empty serializable payload returned when the debugger opens; its serializer property gives the
 * generated serializer so the payload can be encoded through the interface.
 */
package com.zenvanex.cycomi.features.advertisement

import com.zenvanex.cycomi.features.core.ICommandResponse
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
class OpenMediationDebuggerCommandResponse : ICommandResponse {
    override val serializer: KSerializer<OpenMediationDebuggerCommandResponse>
        get() = OpenMediationDebuggerCommandResponse.serializer()
}
