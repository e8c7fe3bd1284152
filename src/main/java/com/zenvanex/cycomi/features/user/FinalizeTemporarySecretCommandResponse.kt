/*
 * The finalize command's response carries no fields. serializer returns its generated serializer
 * so it can be encoded as an ICommandResponse.
 */
package com.zenvanex.cycomi.features.user

import com.zenvanex.cycomi.features.core.ICommandResponse
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
class FinalizeTemporarySecretCommandResponse : ICommandResponse {
    override val serializer: KSerializer<FinalizeTemporarySecretCommandResponse>
        get() = FinalizeTemporarySecretCommandResponse.serializer()
}
