/*
 * Serializable request for the rewarded-ad load command; it has no fields.
 */
package com.zenvanex.cycomi.features.advertisement

import com.zenvanex.cycomi.features.core.ICommandRequest
import kotlinx.serialization.Serializable

@Serializable
class LoadRewardedAdCommandRequest : ICommandRequest
