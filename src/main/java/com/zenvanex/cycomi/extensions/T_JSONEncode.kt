/*
 * Encodes a value to a JSON string through Utils.tryOrNull, giving a nullable result.
 */
package com.zenvanex.cycomi.extensions

import com.zenvanex.cycomi.util.Utils
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

fun <T> T.encodeJSON(serializer: SerializationStrategy<T>): String? {
    return Utils.tryOrNull { Json.encodeToString(serializer, this) }
}

/**
 * Reified form resolves T's serializer at the call site.
 */
inline fun <reified T> T.encodeJSON(): String? {
    return encodeJSON(serializer = serializer<T>())
}
