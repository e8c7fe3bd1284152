/*
 * Gives each startup-error section a fixed two-character string code.
 */
package com.zenvanex.cycomi.features.startupError

enum class StartupErrorSectionCode(
    val code: String,
) {
    Frontend("01"),
    Client("02")
}
