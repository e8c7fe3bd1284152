/*
 * Handles a startup error reported by the frontend. It decodes the request and rejects it when it
 * cannot be decoded or has an empty error code. Otherwise it logs the message and shows the
 * frontend startup error dialog on the main thread.
 */
package com.zenvanex.cycomi.features.startupError

import android.content.Context
import com.zenvanex.cycomi.features.core.ClientLogger
import com.zenvanex.cycomi.features.core.CommandResult
import com.zenvanex.cycomi.features.core.CycomiError
import com.zenvanex.cycomi.features.core.ICommand
import com.zenvanex.cycomi.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class StartupErrorCommand(context: Context) : ICommand(context) {
    override suspend fun execute(requestMessage: String): CommandResult {
        val startupErrorCommandRequest = Utils.tryOrNull {
            Json.decodeFromString<StartupErrorCommandRequest?>(requestMessage)
        }
        // A null from decoding or from Utils.tryOrNull is reported as InvalidParameter.
        if (startupErrorCommandRequest == null) {
            return CommandResult.failure(CycomiError.InvalidParameter, "Failed to decode message data.")
        }
        if (startupErrorCommandRequest.errorCode.isEmpty()) {
            return CommandResult.failure(CycomiError.InvalidParameter, "Parameter missing: errorCode.")
        }
        ClientLogger.errorOccurred("StartupErrorCommand: ${startupErrorCommandRequest.logMessage}", "")
        // immediate runs the block at once when already on the main thread instead of dispatching
        // it again.
        withContext(Dispatchers.Main.immediate) {
            StartupError(context).showStartupFrontendError(startupErrorCommandRequest.errorCode)
        }
        // Success is returned once the dialog is opened, without waiting for the user to press its
        // button.
        return CommandResult.success(StartupErrorCommandResponse())
    }
}
