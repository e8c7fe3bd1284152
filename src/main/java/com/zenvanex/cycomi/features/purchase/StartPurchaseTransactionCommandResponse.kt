/*
 * Serializable reply to starting a purchase, holding a status string and a transaction that may be
 * null.
 */
package com.zenvanex.cycomi.features.purchase

import com.zenvanex.cycomi.features.core.ICommandResponse
import com.zenvanex.cycomi.features.core.purchase.PurchaseTransaction
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
data class StartPurchaseTransactionCommandResponse(
    val status: String,
    val transaction: PurchaseTransaction?
): ICommandResponse {
    /**
     * Returns this class's plugin-generated serializer, so code holding only an ICommandResponse
     * can still reach the concrete type's serializer.
     */
    override val serializer: KSerializer<StartPurchaseTransactionCommandResponse>
        get() = serializer()
}
