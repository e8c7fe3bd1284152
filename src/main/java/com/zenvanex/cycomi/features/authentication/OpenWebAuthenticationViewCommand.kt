/*
 * Decodes a JSON request holding an authentication URL, runs the OAuth flow through
 * OAuthCustomTabActivity on the hosting activity, and maps its outcome to a CommandResult.
 * Decoding must succeed and the context must be a ComponentActivity before the flow starts;
 * otherwise a failure result is returned early.
 */
package com.zenvanex.cycomi.features.authentication

import android.content.Context

import androidx.activity.ComponentActivity

import com.zenvanex.cycomi.features.core.CommandResult
import com.zenvanex.cycomi.features.core.CycomiError
import com.zenvanex.cycomi.features.core.ICommand
import com.zenvanex.cycomi.util.Utils

import kotlinx.serialization.json.Json

/**
 * Command to open a web authentication view
 */
class OpenWebAuthenticationViewCommand(context: Context) : ICommand(context) {
    override suspend fun execute(requestMessage: String): CommandResult {
        // Decode request message
        val request = Utils.tryOrNull {
            // Because the target type is nullable, a JSON null literal also decodes to null and
            // ends in the InvalidParameter failure.
            Json.decodeFromString<OpenWebAuthenticationViewCommandRequest?>(
                requestMessage,
            )
        } ?: return CommandResult.failure(
            CycomiError.InvalidParameter,
            "Failed to decode message data.",
        )

        val activity = context as? ComponentActivity
            ?: return CommandResult.failure(
                CycomiError.InternalError,
                "Failed to cast context to ComponentActivity.",
            )

        // Use the OAuthCustomTabActivity to handle the OAuth flow
        return when (val oauthResult = OAuthCustomTabActivity.start(activity, request.authUrl)) {
            is OAuthResult.Error -> {
                CommandResult.failure(CycomiError.RequestServiceFailed, "Request Failed: ${oauthResult.message}")
            }
            is OAuthResult.Success -> {
                CommandResult.success(OpenWebAuthenticationViewCommandResponse(oauthResult.code, oauthResult.state))
            }
            is OAuthResult.Cancelled -> {
                // Cancellation is reported as success with empty code and state, so callers can
                // tell it from a real success only by those empty strings.
                CommandResult.success(OpenWebAuthenticationViewCommandResponse("", ""))
            }
        }
    }
}
