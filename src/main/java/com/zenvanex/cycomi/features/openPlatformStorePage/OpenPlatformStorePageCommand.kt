/*
 * Decodes a request holding a url and opens that url through the package com.android.vending, on
 * the main thread. Every failure comes back as a failure CommandResult instead of an exception.
 */
package com.zenvanex.cycomi.features.openPlatformStorePage

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.zenvanex.cycomi.features.core.CommandResult
import com.zenvanex.cycomi.features.core.CycomiError
import com.zenvanex.cycomi.features.core.ICommand
import com.zenvanex.cycomi.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

class OpenPlatformStorePageCommand(context: Context) : ICommand(context) {
    /**
     * Opens the request's url in the store app.
     */
    override suspend fun execute(requestMessage: String): CommandResult {
        val request = Utils.tryOrNull {
            // The nullable serializer turns a JSON null into null, which fails with
            // InvalidParameter just like undecodable text.
            Json.decodeFromString(OpenPlatformStorePageCommandRequest.serializer().nullable, requestMessage)
        } ?: return CommandResult.failure(CycomiError.InvalidParameter, "Failed to decode message data.")
        // Starting the activity needs an Activity, so an application context gives InternalError.
        val activity = context as? Activity
            ?: return CommandResult.failure(CycomiError.InternalError, "Failed to cast context to Activity.")

        // Main.immediate starts the activity at once if the caller is already on the main thread.
        return withContext(Dispatchers.Main.immediate) {
            try {
                // setPackage limits the intent to that one package; if no activity there handles
                // it, startActivity throws and the catch below turns that into InternalError.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(request.url)).setPackage("com.android.vending")
                activity.startActivity(intent)
                CommandResult.success(OpenPlatformStorePageCommandResponse())
            } catch (e: Exception) {
                CommandResult.failure(CycomiError.InternalError, e.message ?: "Failed to open the store page.")
            }
        }
    }
}
