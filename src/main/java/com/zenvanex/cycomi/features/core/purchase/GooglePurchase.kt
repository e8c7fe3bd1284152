/*
 * Holds one store purchase as a serializable value, keeping its identifiers, token, signature, raw
 * JSON and acknowledgement state together.
 */
package com.zenvanex.cycomi.features.core.purchase

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding treats each key as optional and fills any absent one
 * with an empty string, zero or false.
 */
@Serializable
data class GooglePurchase(
    val packageName: String = "",
    val orderId: String = "",
    val productId: String = "",
    val developerPayload: String = "",
    val type: String = "",
    val purchaseTime: Long = 0,
    val purchaseState: Int = 0,
    val purchaseToken: String = "",
    val quantity: Int = 0,
    val signature: String = "",
    val originalJson: String = "",
    val acknowledged: Boolean = false
)
