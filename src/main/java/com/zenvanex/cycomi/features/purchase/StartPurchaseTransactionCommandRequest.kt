/*
 * Serializable command request carrying just the id of the product whose purchase transaction
 * should be started.
 */
package com.zenvanex.cycomi.features.purchase

import com.zenvanex.cycomi.features.core.ICommandRequest
import kotlinx.serialization.Serializable

@Serializable
class StartPurchaseTransactionCommandRequest(
    val productId: String
): ICommandRequest
