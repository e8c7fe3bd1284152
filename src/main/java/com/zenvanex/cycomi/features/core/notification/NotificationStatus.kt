/*
 * Lists the three notification permission states, each with a lowercase string value.
 */
package com.zenvanex.cycomi.features.core.notification

enum class NotificationStatus(val status: String) {
    Permitted("permitted"),
    Denied("denied"),
    Undetermined("unknown");

    companion object {
        fun stringToType(typeName: String): NotificationStatus? {
            return try {
                // valueOf matches constant names such as "Permitted", not the status strings such
                // as "permitted" or "unknown". Any name that does not match gives null.
                NotificationStatus.valueOf(typeName)
            } catch (e: Throwable) {
                null
            }
        }
    }
}
