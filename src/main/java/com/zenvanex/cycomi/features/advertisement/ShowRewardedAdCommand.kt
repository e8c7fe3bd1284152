/*
 * Shows a rewarded video ad for a JSON request and turns the ad provider's callbacks into one
 * CommandResult. The request is decoded, the provider must be initialized and the context must be
 * an Activity, and each failed check returns a failure without showing anything. The show call
 * runs on the main thread while execute suspends until a callback completes the shared deferred.
 */
package com.zenvanex.cycomi.features.advertisement

import android.app.Activity
import android.content.Context
import com.zenvanex.cycomi.features.core.CommandResult
import com.zenvanex.cycomi.features.core.CycomiError
import com.zenvanex.cycomi.features.core.ICommand
import com.zenvanex.cycomi.features.core.advertisement.CycomiAdProvider
import com.zenvanex.cycomi.util.Utils
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class ShowRewardedAdCommand(context: Context) : ICommand(context) {

    override suspend fun execute(requestMessage: String): CommandResult {
        // Decoding into a nullable type means a JSON null, as well as anything tryOrNull turns
        // into null, ends in InvalidParameter.
        val request = Utils.tryOrNull {
            Json.decodeFromString<ShowRewardedAdCommandRequest?>(requestMessage)
        }
            ?: return CommandResult.failure(
                CycomiError.InvalidParameter,
                "Failed to decode message data."
            )

        val placement = request.placement
        // Checked after decoding, so a malformed message reports InvalidParameter even when the
        // SDK is not initialized.
        if (!CycomiAdProvider.getInstance().isInitialized) {
            return CommandResult.failure(
                CycomiError.InitializeNotFinished,
                "Ad SDK is not initialized"
            )
        }

        val activity = context as? Activity
            ?: return CommandResult.failure(
                CycomiError.InternalError,
                "Failed to cast context to Activity."
            )

        // The ad is shown on the main thread; the callbacks complete the result awaited below.
        val deferred = CompletableDeferred<CommandResult>()
        // A new scope on Dispatchers.Main is separate from the caller's coroutine, so cancelling
        // execute does not cancel this launch.
        CoroutineScope(Dispatchers.Main).launch {
            // Success maps the rewarded flag and ad info into the response, cancel maps to
            // PreConditionFailed, and error maps to RequestServiceFailed with the reason appended.
            CycomiAdProvider.getInstance().showAdVideo(
                activity,
                placement,
                onSuccess = { isRewarded, info ->
                    deferred.complete(
                        CommandResult.success(
                            ShowRewardedAdCommandResponse(
                                isRewarded = isRewarded,
                                adUnitId = info.adUnitId,
                                networkName = info.networkName,
                                networkPlacement = info.networkPlacement,
                                creativeId = info.creativeId,
                                dspName = info.dspName,
                                dspId = info.dspId
                            )
                        )
                    )
                },
                onCancel = {
                    deferred.complete(
                        CommandResult.failure(
                            CycomiError.PreConditionFailed,
                            "The ad video has not finished downloading."
                        )
                    )
                },
                onError = { reason ->
                    deferred.complete(
                        CommandResult.failure(
                            CycomiError.RequestServiceFailed,
                            "The ad video has not been downloaded:$reason"
                        )
                    )
                }
            )
        }
        // Suspends until the first callback completes the deferred, and any later complete call
        // returns false and is ignored.
        return deferred.await()
    }
}
