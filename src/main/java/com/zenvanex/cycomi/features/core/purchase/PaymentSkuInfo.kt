/*
 * Turns Google SKU detail records into serializable payment SKU entries in the same order, with
 * decimal prices and a currency symbol looked up from the currency code.
 */
package com.zenvanex.cycomi.features.core.purchase

import kotlinx.serialization.Serializable
import java.util.Currency

@Serializable
data class PaymentSkuInfo(
        val productId: String,
        val title: String,
        val description: String,
        val price: Double,
        val currencyCode: String,
        val currencySymbol: String
) {
    companion object {
        fun fromGoogleSkuInfoList(googleSkuInfos: Array<GoogleSkuDetail>): Array<PaymentSkuInfo> {
            return googleSkuInfos.map { fromGoogleSkuInfo(it) }.toTypedArray()
        }

        private fun fromGoogleSkuInfo(googleSkuInfo: GoogleSkuDetail): PaymentSkuInfo {
            // For example, 1_990_000 micros becomes 1.99; Currency.getInstance throws
            // IllegalArgumentException on a code that is not ISO 4217, which aborts the whole list
            // conversion.
            return PaymentSkuInfo(
                    googleSkuInfo.productId,
                    googleSkuInfo.title,
                    googleSkuInfo.description,
                    // Price is given in micros; convert to whole currency units
                    googleSkuInfo.price_amount_micros.toDouble().div(1_000_000),
                    googleSkuInfo.price_currency_code,
                    Currency.getInstance(googleSkuInfo.price_currency_code).symbol
            )
        }
    }
}
