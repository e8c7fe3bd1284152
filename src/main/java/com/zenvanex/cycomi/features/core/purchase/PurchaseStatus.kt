/*
 * Three purchase outcomes, each carrying a fixed lowercase string code.
 */
package com.zenvanex.cycomi.features.core.purchase

enum class PurchaseStatus(val code: String) {
    Purchased("purchased"),
    Cancelled("cancelled"),
    Pended("pended")
}
