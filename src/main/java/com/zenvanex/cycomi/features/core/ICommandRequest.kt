/*
 * Command request marker whose companion decodes a JSON string into a nullable model of type T.
 */
package com.zenvanex.cycomi.features.core

import com.zenvanex.cycomi.util.Utils
import kotlinx.serialization.json.Json

interface ICommandRequest {
    companion object {
        inline fun <reified T> decodeModel(jsonString: String): T? {
            return Utils.tryOrNull {
                Json.decodeFromString<T?>(jsonString)
            }
        }
    }
}
