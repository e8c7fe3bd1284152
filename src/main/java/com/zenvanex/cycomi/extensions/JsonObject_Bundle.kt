package com.zenvanex.cycomi.extensions

import android.os.Bundle
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.float
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

fun JsonObject.toBundle(): Bundle {
    val args = Bundle()
    for ((key, jsonElement) in this) {
        // Nested objects and arrays throw, so the JSON must be flat.
        when (jsonElement) {
            is JsonPrimitive -> {
                // Branch order decides the Bundle type: booleans first, then Int before Long, so 5
                // becomes Int and 3000000000 Long; decimals become Double, keeping their precision.
                when {
                    // Only quoted JSON strings are stored as strings; numbers and booleans keep their type
                    jsonElement.isString -> args.putString(key, jsonElement.content)
                    jsonElement.booleanOrNull != null -> args.putBoolean(key, jsonElement.boolean)
                    jsonElement.intOrNull != null -> args.putInt(key, jsonElement.int)
                    jsonElement.longOrNull != null -> args.putLong(key, jsonElement.long)
                    jsonElement.doubleOrNull != null -> args.putDouble(key, jsonElement.double)
                    jsonElement.floatOrNull != null -> args.putFloat(key, jsonElement.float)
                    else -> throw IllegalArgumentException("Unsupported JsonPrimitive type for key: $key")
                }
            }
            else -> throw IllegalArgumentException("Unsupported JsonElement type for key: $key")
        }
    }
    return args
}
