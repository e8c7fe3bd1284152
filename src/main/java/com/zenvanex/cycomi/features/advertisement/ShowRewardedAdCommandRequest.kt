/*
 * Request body decoded by ShowRewardedAdCommand, whose placement is passed to showAdVideo.
 */
package com.zenvanex.cycomi.features.advertisement

import com.zenvanex.cycomi.features.core.ICommandRequest
import kotlinx.serialization.Serializable

@Serializable
data class ShowRewardedAdCommandRequest(val placement: String) : ICommandRequest
