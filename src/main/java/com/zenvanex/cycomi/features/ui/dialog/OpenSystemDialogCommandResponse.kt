package com.zenvanex.cycomi.features.ui.dialog

import com.zenvanex.cycomi.features.core.ICommandResponse
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * The annotation generates the companion serializer() returned below, so the serialized form holds
 * only selected.
 */
@Serializable
internal data class OpenSystemDialogCommandResponse(val selected: String): ICommandResponse {
    // Getter without backing field so it is not part of the serialized form
    override val serializer: KSerializer<OpenSystemDialogCommandResponse>
        get() = OpenSystemDialogCommandResponse.serializer()
}
