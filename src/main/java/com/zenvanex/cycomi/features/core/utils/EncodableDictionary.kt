/*
 * Holds a JsonObject that is swapped for a new one on each change, so pairs can be added, merged,
 * and output as JSON text or a Bundle.
 */
package com.zenvanex.cycomi.features.core.utils

import android.os.Bundle
import com.zenvanex.cycomi.extensions.toBundle
import com.zenvanex.cycomi.extensions.toJsonElement
import kotlinx.serialization.json.JsonObject

class EncodableDictionary(private var data: JsonObject = JsonObject(emptyMap())) {
    fun add(key: String, value: Any): EncodableDictionary {
        // Rebuilds the object with the entry added, so a repeated key overwrites its old value;
        // returns this for chaining.
        data = JsonObject(data.toMutableMap().apply { put(key, value.toJsonElement()) })
        return this
    }

    fun join(other: EncodableDictionary): EncodableDictionary {
        // Leaves both inputs unchanged; on a shared key, other's value wins.
        return EncodableDictionary(JsonObject(data.toMutableMap().apply { putAll(other.data) }))
    }

    override fun toString(): String {
        return data.toString()
    }

    fun toBundle(): Bundle {
        return data.toBundle()
    }
}
