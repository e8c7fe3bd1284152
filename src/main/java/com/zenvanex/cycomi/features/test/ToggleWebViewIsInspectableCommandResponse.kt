/*
 * Carries the inspectable flag that the toggle command has just saved, serialized as a one-field
 * JSON object.
 */
package com.zenvanex.cycomi.features.test

import com.zenvanex.cycomi.features.core.ICommandResponse

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Toggle webview is inspectable command response JSON class.
 */
@Serializable
internal data class ToggleWebViewIsInspectableCommandResponse(
    val isInspectable: Boolean
) : ICommandResponse {
    /**
     * Gives the shared response interface the serializer generated for this data class.
     */
    override val serializer: KSerializer<ToggleWebViewIsInspectableCommandResponse>
        get() = serializer()
}
