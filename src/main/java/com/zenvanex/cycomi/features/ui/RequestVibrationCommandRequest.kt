/*
 * Holds the decoded vibration request; style is required because it has no default.
 */
package com.zenvanex.cycomi.features.ui

import com.zenvanex.cycomi.features.core.ICommandRequest
import kotlinx.serialization.Serializable

@Serializable
data class RequestVibrationCommandRequest(
    val style: String,
) : ICommandRequest
