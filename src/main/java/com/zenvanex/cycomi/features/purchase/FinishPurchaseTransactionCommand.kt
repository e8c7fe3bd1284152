/*
 * Consumes a store purchase for one product id named in a JSON request and returns the outcome as
 * a CommandResult. The request is decoded into FinishPurchaseTransactionCommandRequest, then
 * StorePurchaser must report finished initialization with no error code before consumeProduct is
 * called. The callback-based store call is bridged to the suspending execute through a
 * CompletableDeferred that either callback completes. The result is one of four: success with an
 * empty response, the store's own error, a not-initialized or unsupported-environment failure, or
 * InvalidParameter when decoding gives nothing.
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

internal class FinishPurchaseTransactionCommand(context: Context) : ICommand(context) {
    override suspend fun execute(requestMessage: String) =
            Utils.tryOrNull {
                // The nullable serializer lets a JSON literal null decode to null; that null, like
                // a null result from Utils.tryOrNull, skips the let block and lands on the
                // InvalidParameter failure at the end.
                Json.decodeFromString(
                        FinishPurchaseTransactionCommandRequest.serializer().nullable,
                        requestMessage
                )
            }
                    ?.let { request ->
                        when {
                            StorePurchaser.getInstance().isInitialized &&
                                    StorePurchaser.getInstance().initializeErrorCode == null -> {
                                val deferred = CompletableDeferred<CommandResult>()
                                StorePurchaser.getInstance().consumeProduct(
                                        request.productId,
                                        {
                                            deferred.complete(CommandResult.success(
                                                    FinishPurchaseTransactionCommandResponse())
                                            )
                                        },
                                        { error: CycomiError, message: String ->
                                            deferred.complete(CommandResult.failure(error, message))
                                        })
                                // Suspends until one of the two callbacks completes the deferred;
                                // a later complete call on an already completed deferred does not
                                // change the result.
                                deferred.await()
                            }
                            else -> {
                                val errorCode =
                                        if (StorePurchaser.getInstance().unSupportedEnvironment())
                                            CycomiError.UnSupportedEnvironment
                                        else
                                            CycomiError.InitializeNotFinished
                                // The error code is joined in as text, so when no code is set the
                                // message reads "IABPlugin is not initialized. (null)".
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
