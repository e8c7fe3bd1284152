/*
 * The splash status command's request: a status text plus two progress integers, decoded from the
 * message JSON.
 */
package com.zenvanex.cycomi.features.splashScreen

import com.zenvanex.cycomi.features.core.ICommandRequest
import kotlinx.serialization.Serializable

@Serializable
data class SetSplashStatusTextCommandRequest(
    val status: String,
    val progressValue: Int,
    val progressCount: Int
) : ICommandRequest
