/*
 * Holds the result of showing a rewarded ad: whether the reward was granted, plus ad unit, network
 * and optional creative and DSP details, as a serializable command response.
 */
package com.zenvanex.cycomi.features.advertisement

import com.zenvanex.cycomi.features.core.ICommandResponse
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
internal data class ShowRewardedAdCommandResponse(
    val isRewarded: Boolean,
    val adUnitId: String,
    val networkName: String,
    val networkPlacement: String,
    val creativeId: String?,
    val dspName: String?,
    val dspId: String?,
) : ICommandResponse {
    /**
     * Returns the serializer that kotlinx.serialization generates for this class, so code holding
     * only an ICommandResponse can still encode it.
     */
    override val serializer: KSerializer<ShowRewardedAdCommandResponse>
        get() = serializer()
}
