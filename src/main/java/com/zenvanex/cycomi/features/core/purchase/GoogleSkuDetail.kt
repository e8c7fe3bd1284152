/*
 * Immutable product listing record, encoded and decoded by kotlinx.serialization.
 */
package com.zenvanex.cycomi.features.core.purchase

import kotlinx.serialization.Serializable

/**
 * All properties have defaults, so absent keys decode as empty strings or zero.
 */
@Serializable
data class GoogleSkuDetail(
    val productId: String = "",
    val type: String = "",
    val price: String = "",
    val price_currency_code: String = "",
    val title: String = "",
    val price_amount_micros: Long = 0,
    val description: String = "",
    val itemType: String = "",
    val offerId: String = "",
)
