/*
 * Response that carries the required secret string; its serializer property hands back the
 * generated serializer so the response can be encoded through ICommandResponse.
 */
package com.zenvanex.cycomi.features.user

import com.zenvanex.cycomi.features.core.ICommandResponse
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Suppress("unused")
@Serializable
data class GetSecretCommandResponse(
    // [必須]
    val secret: String
) : ICommandResponse {
    override val serializer: KSerializer<GetSecretCommandResponse> get() = serializer()
}
