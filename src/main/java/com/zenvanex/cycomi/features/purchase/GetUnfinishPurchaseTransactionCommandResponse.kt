/*
 * Serializable response carrying the unfinished transaction, or null when the store reported a
 * cancel.
 */
package com.zenvanex.cycomi.features.purchase

import com.zenvanex.cycomi.features.core.ICommandResponse
import com.zenvanex.cycomi.features.core.purchase.PurchaseTransaction

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
class GetUnfinishPurchaseTransactionCommandResponse(val transaction: PurchaseTransaction?) :
    ICommandResponse {
    /**
     * Lets callers encode the response through ICommandResponse without knowing its concrete type.
     */
    override val serializer: KSerializer<GetUnfinishPurchaseTransactionCommandResponse> get() =
        serializer()
}
