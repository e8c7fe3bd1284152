/*
 * Empty success payload for a finished transaction; the serializer property returns the generated
 * serializer, so the response encodes as {}.
 */
package com.zenvanex.cycomi.features.purchase

import com.zenvanex.cycomi.features.core.ICommandResponse
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
internal class FinishPurchaseTransactionCommandResponse : ICommandResponse {

    override val serializer: KSerializer<FinishPurchaseTransactionCommandResponse>
        get() = serializer()
}
