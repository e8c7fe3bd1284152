package com.zenvanex.cycomi.features.purchase

import com.zenvanex.cycomi.features.core.ICommandResponse
import com.zenvanex.cycomi.features.core.purchase.PaymentSkuInfo

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Wraps the store's product list; serializer is this class's generated serializer.
 */
@Serializable
class GetProductDataFromStoreCommandResponse(val products: Array<PaymentSkuInfo>) : ICommandResponse {
    override val serializer: KSerializer<GetProductDataFromStoreCommandResponse>
        get() = serializer()
}
