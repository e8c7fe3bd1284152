/*
 * Decodes a JSON status request, then on the main thread writes its status text and a percentage
 * string into the view model's splash state, failing with InvalidParameter when decoding yields
 * nothing.
 */
package com.zenvanex.cycomi.features.splashScreen

import android.content.Context

import com.zenvanex.cycomi.features.core.CommandResult
import com.zenvanex.cycomi.features.core.CycomiError
import com.zenvanex.cycomi.features.core.ICommand
import com.zenvanex.cycomi.features.core.utils.StringConverter
import com.zenvanex.cycomi.features.featureFunctions.viewModel
import com.zenvanex.cycomi.util.Utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

class SetSplashStatusTextCommand(context: Context) : ICommand(context) {
    /**
     * Sets the status text on the splash screen.
     */
    override suspend fun execute(requestMessage: String): CommandResult {
        // With the nullable serializer, a literal JSON null decodes to null and goes down the same
        // failure path as a decode that tryOrNull turns into null.
        val request = Utils.tryOrNull {
            Json.decodeFromString(SetSplashStatusTextCommandRequest.serializer().nullable, requestMessage)
        } ?: return CommandResult.failure(
            CycomiError.InvalidParameter,
            "Failed to decode message data."
        )

        withContext(Dispatchers.Main.immediate) {
            viewModel.splashScreenState.frontProgressStatusText.value = request.status
            // orEmpty turns a null percentage result into an empty string, so the percent text is
            // cleared rather than set to null.
            viewModel.splashScreenState.frontProgressPercent.value = StringConverter.percentageString(
                request.progressValue,
                request.progressCount,
                0..0
            ).orEmpty()
        }

        return CommandResult.success(SetSplashStatusTextCommandResponse())
    }
}
