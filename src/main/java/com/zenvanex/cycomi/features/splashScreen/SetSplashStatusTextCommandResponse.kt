/*
 * The splash status command's response carries no fields. Its serializer property returns the
 * generated serializer, so the response can be encoded through ICommandResponse.
 */
package com.zenvanex.cycomi.features.splashScreen

import com.zenvanex.cycomi.features.core.ICommandResponse
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
class SetSplashStatusTextCommandResponse : ICommandResponse {
    override val serializer: KSerializer<SetSplashStatusTextCommandResponse>
        get() = SetSplashStatusTextCommandResponse.serializer()
}
