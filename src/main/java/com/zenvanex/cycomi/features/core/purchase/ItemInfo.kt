/*
 * Serializable pair of optional arrays of Google purchases and SKU details, each defaulting to
 * null.
 */
package com.zenvanex.cycomi.features.core.purchase

import kotlinx.serialization.Serializable

@Serializable
data class ItemInfo(val purchases: Array<GooglePurchase>? = null, val skus: Array<GoogleSkuDetail>? = null)
