/*
 * Starts a store purchase for the productId named in a JSON request and reports how it ended. The
 * request is decoded first and the purchaser's readiness is checked next. purchaseByProductId's
 * callbacks then complete a CompletableDeferred, which the suspend function awaits. Purchased,
 * cancelled and pended all return success and differ only by status code, with a transaction only
 * when purchased. Store errors pass their code and message through as a failure.
 */
package com.zenvanex.cycomi.features.purchase

import android.content.Context

import com.zenvanex.cycomi.features.core.CommandResult
import com.zenvanex.cycomi.features.core.CycomiError
import com.zenvanex.cycomi.features.core.ICommand
import com.zenvanex.cycomi.features.core.purchase.PurchaseStatus
import com.zenvanex.cycomi.features.core.purchase.StorePurchaser
import com.zenvanex.cycomi.util.Utils

import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

/**
 * 決済のトランザクションを開始するCommand
 */
class StartPurchaseTransactionCommand(context: Context) : ICommand(context) {
    /**
     * Decoding runs before the readiness check, so a malformed message yields InvalidParameter
     * even when the purchaser is not initialized.
     */
    override suspend fun execute(requestMessage: String): CommandResult {
        // 1. 受け取り
        val request = Utils.tryOrNull {
            // The nullable serializer accepts a literal JSON null, which, like a null from
            // Utils.tryOrNull, falls through to the InvalidParameter failure.
            Json.decodeFromString(
                StartPurchaseTransactionCommandRequest.serializer().nullable,
                requestMessage
            )
        } ?: return CommandResult.failure(
            CycomiError.InvalidParameter,
            "Failed to decode message data.")

        // 2. IABの初期化完了の確認
        if (StorePurchaser.instance.isInitialized
            && StorePurchaser.instance.initializeErrorCode == null
        ) {
            // 3. IAB処理を走らせる
            val deferred: CompletableDeferred<CommandResult> = CompletableDeferred()
            // The first callback to complete the deferred fixes the result; later ones have no
            // effect.
            StorePurchaser.instance.purchaseByProductId(
                request.productId,
                onSuccess = {
                    // 4. IAB処理の結果を通知する
                    deferred.complete(CommandResult.success(
                        StartPurchaseTransactionCommandResponse(
                        status = PurchaseStatus.Purchased.code, transaction = it)))
                },
                onCancel = {
                    // 4. IAB処理の結果を通知する
                    deferred.complete(CommandResult.success(
                        StartPurchaseTransactionCommandResponse(
                        status = PurchaseStatus.Cancelled.code, transaction = null)))
                },
                onPend = {
                    // 4. IAB処理の結果を通知する
                    deferred.complete(CommandResult.success(
                        StartPurchaseTransactionCommandResponse(
                        status = PurchaseStatus.Pended.code, transaction = null)))
                },
                onError = { code, message ->
                    // 4. IAB処理の結果を通知する
                    deferred.complete(CommandResult.failure(code, message))
                })

            // 5. 結果を返す
            return deferred.await()
        }
        else {
            // The unsupported-environment check wins over every other not-ready case.
            val code = if (StorePurchaser.instance.unSupportedEnvironment()) {
                CycomiError.UnSupportedEnvironment
            }
            else {
                // Also covers initialized but with a stored error code in a supported environment.
                CycomiError.InitializeNotFinished
            }

            // initializeErrorCode prints as "null" when the purchaser simply has not finished
            // initializing.
            return CommandResult.failure(code,
                "IABPlugin is not initialized. (${StorePurchaser.instance.initializeErrorCode})")
        }
    }
}
