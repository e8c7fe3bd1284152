/*
 * Fetches store data for a list of product ids given in a JSON request and wraps it in a
 * CommandResult. After decoding into GetProductDataFromStoreCommandRequest, it requires
 * StorePurchaser to be initialized with no error code, then calls getItemDataFromStore and waits
 * on a CompletableDeferred that the success or error callback completes. The products handed to
 * the success callback go unchanged into GetProductDataFromStoreCommandResponse. Decode failures
 * give InvalidParameter; an uninitialized or failed StorePurchaser gives UnSupportedEnvironment or
 * InitializeNotFinished.
 */
package com.zenvanex.cycomi.features.purchase

import android.content.Context
import com.zenvanex.cycomi.features.core.CommandResult
import com.zenvanex.cycomi.features.core.CycomiError
import com.zenvanex.cycomi.features.core.ICommand
import com.zenvanex.cycomi.features.core.purchase.StorePurchaser
import com.zenvanex.cycomi.util.Utils
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

internal class GetProductDataFromStoreCommand(context: Context) : ICommand(context) {
    override suspend fun execute(requestMessage: String) =
            Utils.tryOrNull {
                Json.decodeFromString(
                        GetProductDataFromStoreCommandRequest.serializer().nullable,
                        requestMessage
                )
            }
                    ?.let { request ->
                        when {
                            // Both checks are needed: a purchaser marked initialized but carrying
                            // an initializeErrorCode still takes the failure branch, and its
                            // message then shows that code.
                            StorePurchaser.getInstance().isInitialized &&
                                    StorePurchaser.getInstance().initializeErrorCode == null -> {
                                val deferred = CompletableDeferred<CommandResult>()
                                StorePurchaser.getInstance().getItemDataFromStore(
                                        request.productIds,
                                        { products ->
                                            deferred.complete(CommandResult.success(
                                                    GetProductDataFromStoreCommandResponse(products)
                                            ))
                                        },
                                        { error: CycomiError, message: String ->
                                            deferred.complete(CommandResult.failure(error, message))
                                        }
                                )
                                // execute stays suspended here until the store answers through one
                                // of the two callbacks.
                                deferred.await()
                            }
                            else -> {
                                // The environment check comes first, so an unsupported environment
                                // reports UnSupportedEnvironment even when initialization has not
                                // finished either.
                                val errorCode =
                                        if (StorePurchaser.getInstance().unSupportedEnvironment())
                                            CycomiError.UnSupportedEnvironment
                                        else
                                            CycomiError.InitializeNotFinished
                                CommandResult.failure(
                                        errorCode,
                                        "IABPlugin is not initialized. (" +
                                                StorePurchaser.getInstance().initializeErrorCode +
                                                ")"
                                )
                            }
                        }
                    }
                    ?: CommandResult.failure(
                            CycomiError.InvalidParameter,
                            "Failed to decode message data."
                    )
}
