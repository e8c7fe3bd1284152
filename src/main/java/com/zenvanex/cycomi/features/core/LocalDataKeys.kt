/*
 * Declares the preference keys used with LocalDataAccessor, each pairing a stored name with the
 * value class that selects the typed read and write.
 */
package com.zenvanex.cycomi.features.core

class LocalDataKeys {
    companion object {
        val secret = Key("secret", String::class.java)
        val archivedSecret = Key("archivedSecret", String::class.java)
        val userId = Key("userId", String::class.java)
        val contactId = Key("contactId", String::class.java)
        val webViewIsInspectable = Key("webViewIsInspectable", Boolean::class.java)
        val isRequestedNotificationAuthorization = Key("is_requested_notification_authorization", Boolean::class.java)
    }

    /**
     * Equality compares both the name and the class.
     */
    data class Key<ValueType>(val key: String, val valueType: Class<ValueType>)
}
