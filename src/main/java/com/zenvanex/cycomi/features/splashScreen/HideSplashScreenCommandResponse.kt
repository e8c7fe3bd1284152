/*
 * Empty serializable response for a hidden splash screen, returning its plugin-generated
 * serializer through the ICommandResponse property.
 */
package com.zenvanex.cycomi.features.splashScreen

import com.zenvanex.cycomi.features.core.ICommandResponse

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
class HideSplashScreenCommandResponse: ICommandResponse {
    /**
     * The serializer for this response.
     */
    override val serializer: KSerializer<HideSplashScreenCommandResponse>
        get() = HideSplashScreenCommandResponse.serializer()
}
