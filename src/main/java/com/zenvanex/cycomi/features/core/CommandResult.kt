/*
 * Wraps a command's outcome as a success flag plus a JSON string, which is built only through the
 * companion factories. success nests the payload in a serializable success envelope and, if
 * encoding yields null, falls back to encoding an InvalidResponse failure envelope instead.
 * failure encodes a code and message directly.
 */
package com.zenvanex.cycomi.features.core

import com.zenvanex.cycomi.extensions.encodeJSON
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

data class CommandResult(val isSuccess: Boolean,
                         val result: String) {

    companion object {

        fun <T : ICommandResponse> success(data: T): CommandResult {
            val response = CommandSuccessResponse(data)
            // The payload's own serializer is cast to KSerializer<T> so that the generic envelope
            // serializer can be built for T.
            @Suppress("UNCHECKED_CAST")
            val serializer = CommandSuccessResponse.serializer(data.serializer as KSerializer<T>)
            // If both encodings return null, result becomes the empty string.
            val result =
                response.encodeJSON(serializer) ?: run {
                    val failureResponse =
                        CommandFailureResponse(CycomiError.InvalidResponse, "Response is nil.")
                    failureResponse.encodeJSON(CommandFailureResponse.serializer())
                } ?: ""
            return CommandResult(true, result)
        }

        fun failure(resultCode: CycomiError, message: String): CommandResult {
            val response = CommandFailureResponse(resultCode, message)
            val result = response.encodeJSON(CommandFailureResponse.serializer()) ?: ""
            return CommandResult(false, result)
        }
    }

    @Serializable
    private data class CommandFailureResponse private constructor(val isSuccess: Boolean,
                                                                   val resultCode: Int,
                                                                   val message: String) {

        /**
         * Stores the enum's numeric code, so the JSON carries, for example, 102 for
         * InvalidParameter rather than its name.
         */
        constructor(resultCode: CycomiError, message: String) : this(false, resultCode.code, message)
    }

    @Serializable
    private data class CommandSuccessResponse<T : ICommandResponse> private constructor(val isSuccess: Boolean,
                                                                                         val data: T) {

        constructor(data: T) : this(true, data)
    }
}
