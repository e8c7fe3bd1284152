/*
 * Turns a Google purchase and its product price info into a serializable transaction record: the
 * purchase supplies the ID and signature, and the product info supplies the price and currency.
 */
package com.zenvanex.cycomi.features.core.purchase

import java.util.Base64
import kotlinx.serialization.Serializable

@Serializable
data class PurchaseTransaction(
    val productId: String,
    val originalReceipt: String,
    val signature: String,
    val price: Double,
    val currencyCode: String,
) {
    companion object {
        fun fromGooglePurchase(purchase: GooglePurchase, skuDetail: PaymentSkuInfo): PurchaseTransaction =
            PurchaseTransaction(
                productId = purchase.productId,
                originalReceipt = convertToBase64(purchase.originalJson),
                signature = purchase.signature,
                price = skuDetail.price,
                currencyCode = skuDetail.currencyCode,
            )

        /**
         * Base64-encodes the UTF-8 bytes of the purchase's raw JSON and returns the encoded bytes
         * as text.
         */
        private fun convertToBase64(originalJson: String): String {
            return Base64.getEncoder().encode(originalJson.toByteArray()).toString(charset = Charsets.UTF_8)
        }
    }
}
