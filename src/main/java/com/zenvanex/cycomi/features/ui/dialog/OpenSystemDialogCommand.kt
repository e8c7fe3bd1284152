/*
 * Decodes a JSON request into dialog text, shows it as a system dialog, and suspends until one of
 * its buttons is pressed, then returns which button it was. A private adapter carries the decoded
 * fields along with three button callbacks, and each callback completes one shared deferred that
 * execute awaits.
 */
package com.zenvanex.cycomi.features.ui.dialog

import android.content.Context
import com.zenvanex.cycomi.features.core.CommandResult
import com.zenvanex.cycomi.features.core.CycomiError
import com.zenvanex.cycomi.features.core.ICommand
import com.zenvanex.cycomi.features.featureFunctions.viewModel
import com.zenvanex.cycomi.util.Utils
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.Json

class OpenSystemDialogCommand(
    context: Context,
) : ICommand(context) {

    private class Parameter(
        data: OpenSystemDialogCommandRequest,
        override val onPositivePressed: () -> Unit,
        override val onNegativePressed: () -> Unit,
        override val onNeutralPressed: () -> Unit,
    ) : SystemDialogEntity {
        override val title: String = data.title
        override val message: String = data.message
        override val positiveButtonText: String = data.positiveButtonText
        override val negativeButtonText: String? = data.negativeButtonText
        override val neutralButtonText: String? = data.neutralButtonText
    }

    /**
     * コマンド実行処理
     */
    override suspend fun execute(requestMessage: String): CommandResult {
        // A JSON null decodes to a null request, so it takes the same InvalidParameter failure
        // path as a null result from tryOrNull, and no dialog is shown.
        val data = Utils.tryOrNull {
            Json.decodeFromString<OpenSystemDialogCommandRequest?>(requestMessage)
        } ?: return CommandResult.failure(CycomiError.InvalidParameter, "Failed to decode message data.")

        // Only the first complete call sets the value, and later callbacks on this deferred have
        // no effect, so the answer is the first button pressed.
        val deferred = CompletableDeferred<String>()
        viewModel.dialogState.show(Parameter(
            data = data,
            onPositivePressed = { deferred.complete("positive") },
            onNegativePressed = { deferred.complete("negative") },
            onNeutralPressed = { deferred.complete("neutral") },
        ))

        // Suspends until a button callback fires; pressing the negative button, for example, gives
        // a response built from "negative".
        val response = OpenSystemDialogCommandResponse(deferred.await())
        return CommandResult.success(response)
    }
}
