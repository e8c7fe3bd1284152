/*
 * Wraps strings, booleans, numbers and existing JSON elements as JsonElement values.
 */
package com.zenvanex.cycomi.extensions

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

fun Any.toJsonElement(): JsonElement {
    // Floats are widened to Double; any other type, such as a List, throws
    // IllegalArgumentException.
    return when (this) {
        is String -> JsonPrimitive(this)
        is Boolean -> JsonPrimitive(this)
        is Int -> JsonPrimitive(this)
        is Long -> JsonPrimitive(this)
        is Float -> JsonPrimitive(this.toDouble())
        is Double -> JsonPrimitive(this)
        is JsonElement -> this
        else -> throw IllegalArgumentException("Unsupported type for conversion to JsonElement: ${this::class}")
    }
}
