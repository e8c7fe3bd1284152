/*
 * Carries the one product id, read from the JSON key productId, whose purchase is finished.
 */
package com.zenvanex.cycomi.features.purchase

import com.zenvanex.cycomi.features.core.ICommandRequest
import kotlinx.serialization.Serializable

@Serializable
internal class FinishPurchaseTransactionCommandRequest(val productId: String) : ICommandRequest
