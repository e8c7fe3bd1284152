package com.android.billingclient.api

/** Tests alone make the billing stand-in hold a purchase. */
object HeldPurchases {
    fun hold(json: String, signature: String, type: String = BillingClient.ProductType.INAPP) {
        synchronized(Purchase.OWNED) { Purchase.OWNED.add(Purchase(json, signature, type)) }
    }

    fun clear() = synchronized(Purchase.OWNED) { Purchase.OWNED.clear() }
}
