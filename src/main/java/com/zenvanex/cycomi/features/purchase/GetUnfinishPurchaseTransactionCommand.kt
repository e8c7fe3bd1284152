/*
 * Answers a request for the purchase transaction the store still holds as unfinished, by turning
 * StorePurchaser's callbacks into one suspend result. The purchaser must be initialized and have
 * no stored initialize error code. If so, the callbacks complete a CompletableDeferred, and
 * execute suspends until one of them fires. Otherwise it fails at once with an error code picked
 * by the environment check.
 */
package com.zenvanex.cycomi.features.purchase

import android.content.Context

import com.zenvanex.cycomi.features.core.CommandResult
import com.zenvanex.cycomi.features.core.CycomiError
import com.zenvanex.cycomi.features.core.ICommand
import com.zenvanex.cycomi.features.core.purchase.StorePurchaser

import kotlinx.coroutines.CompletableDeferred

/**
 * 未完了トランザクションを取得するCommand
 */
class GetUnfinishPurchaseTransactionCommand(context: Context) : ICommand(context) {
    /**
     * Being initialized while an initialize error code is stored counts as not ready and takes the
     * failure branch.
     */
    override suspend fun execute(requestMessage: String): CommandResult {
        // 1. IABの初期化完了の確認
        if (StorePurchaser.instance.isInitialized
            && StorePurchaser.instance.initializeErrorCode == null
        ) {
            // 2. IAB処理を走らせる
            val deferred: CompletableDeferred<CommandResult> = CompletableDeferred()
            // Whichever callback completes the deferred first decides the result, since later
            // complete calls do not change a completed CompletableDeferred; a cancel is still
            // reported as success, with a null transaction.
            StorePurchaser.instance.getUnfinishTransaction(
                onSuccess = {
                    // 3. IAB処理の結果を通知する
                    deferred.complete(CommandResult.success(
                        GetUnfinishPurchaseTransactionCommandResponse(transaction = it)))
                },
                onCancel = {
                    // 3. IAB処理の結果を通知する
                    deferred.complete(CommandResult.success(
                        GetUnfinishPurchaseTransactionCommandResponse(transaction = null)))
                },
                onError = { code, message ->
                    // 3. IAB処理の結果を通知する
                    deferred.complete(CommandResult.failure(code, message))
                }
            )

            // 4. 結果を返す
            return deferred.await()
        }
        else {
            // The unsupported-environment check takes precedence over every other not-ready case.
            val code = if (StorePurchaser.instance.unSupportedEnvironment()) {
                CycomiError.UnSupportedEnvironment
            }
            else {
                // Also covers isInitialized true with a non-null error code when the environment
                // is supported.
                CycomiError.InitializeNotFinished
            }

            // The message embeds initializeErrorCode, which prints as "null" when no code is
            // stored.
            return CommandResult.failure(resultCode = code,
                message = "IABPlugin is not initialized. (${StorePurchaser.instance.initializeErrorCode})")
        }
    }
}
