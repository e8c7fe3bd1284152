/*
 * Wraps the ad provider's callback-based video load in a suspending command, so the caller gets
 * back a single success or failure result.
 */
package com.zenvanex.cycomi.features.advertisement

import android.content.Context
import com.zenvanex.cycomi.features.core.CommandResult
import com.zenvanex.cycomi.features.core.CycomiError
import com.zenvanex.cycomi.features.core.ICommand
import com.zenvanex.cycomi.features.core.advertisement.CycomiAdProvider
import kotlinx.coroutines.CompletableDeferred

class LoadRewardedAdCommand(context: Context) : ICommand(context) {
    override suspend fun execute(requestMessage: String): CommandResult {
        // Connects the provider's two callbacks to this coroutine; if both callbacks fire,
        // complete keeps only the first result and ignores the later one.
        val callback = CompletableDeferred<CommandResult>()

        CycomiAdProvider.instance.loadAdVideo(
            {
                callback.complete(
                    CommandResult.success(LoadRewardedAdCommandResponse())
                )
            },
            { errorMessage ->
                callback.complete(
                    CommandResult.failure(
                        CycomiError.RequestServiceFailed,
                        "Failed to download the ad video: $errorMessage)"
                    )
                )
            }
        )

        // Suspends until either callback completes the deferred; if neither callback ever fires,
        // this call never returns.
        return callback.await()
    }
}
