/*
 * Serializable request that carries an error code and a log message for a startup-error command.
 */
package com.zenvanex.cycomi.features.startupError

import com.zenvanex.cycomi.features.core.ICommandRequest
import kotlinx.serialization.Serializable

@Serializable
data class StartupErrorCommandRequest(
    val errorCode: String,
    val logMessage: String,
) : ICommandRequest
