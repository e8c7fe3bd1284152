/*
 * Shows dialogs through the shared viewModel's dialogState and turns button callbacks into
 * results. openConfirmDialog suspends on a CompletableDeferred that the positive or negative
 * handler completes with true or false. openErrorDialog runs on the main dispatcher and shows its
 * dialog again after each press until the callback returns true. The parameter classes fill in the
 * buttons they lack with null text and empty handlers.
 */
package com.zenvanex.cycomi.features.core

import com.zenvanex.cycomi.features.featureFunctions.viewModel
import com.zenvanex.cycomi.features.ui.dialog.SystemDialogEntity
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * ダイアログ表示サービス
 */
internal class DialogViewer {
    companion object {
        /**
         * 確認ダイアログを開き、結果を待つ
         * @param title タイトル
         * @param message メッセージ
         * @param positiveButtonText 肯定ボタンテキスト
         * @param negativeButtonText 否定ボタンテキスト
         * @return ダイアログの結果
         */
        @Suppress("unused")
        suspend fun openConfirmDialog(
            title: String, message: String,
            positiveButtonText: String = "OK", negativeButtonText: String = "キャンセル"
        ): Boolean {
            // Whichever button fires first decides the result, and a later complete call on the
            // finished deferred has no effect.
            val res: CompletableDeferred<Boolean> = CompletableDeferred()
            viewModel.dialogState.show(
                ConfirmParameter(
                    title, message, positiveButtonText, negativeButtonText,
                    onPositivePressed = { res.complete(true) },
                    onNegativePressed = { res.complete(false) }
                )
            )

            // Suspends until a button handler runs, and if neither handler ever runs, the caller
            // stays suspended.
            return res.await()
        }
    }

    /**
     * エラーダイアログを開く
     */
    fun openErrorDialog(
        title: String, message: String,
        positiveButtonText: String = "OK",
        onPositivePressed: () -> Boolean = { true }
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            var loop = true
            // Each pass shows the dialog and waits for a press. If onPositivePressed returns
            // false, loop stays true and the dialog reappears after 100 ms. The default returns
            // true, so the loop ends after one press.
            while (loop) {
                val res: CompletableDeferred<Unit> = CompletableDeferred()

                viewModel.dialogState.show(
                    ErrorParameter(title, message, positiveButtonText, onPositivePressed = {
                        loop = !onPositivePressed()
                        res.complete(Unit)
                    })
                )
                res.await()

                if (loop) delay(100L)
            }
        }
    }

    class ConfirmParameter(
        override val title: String,
        override val message: String,
        override val positiveButtonText: String,
        override val negativeButtonText: String,
        override val onPositivePressed: () -> Unit,
        override val onNegativePressed: () -> Unit
    ) : SystemDialogEntity {
        override val neutralButtonText: Nothing? = null
        override val onNeutralPressed: () -> Unit = {}
    }

    private class ErrorParameter(
        override val title: String,
        override val message: String,
        override val positiveButtonText: String,
        override val onPositivePressed: () -> Unit
    ) : SystemDialogEntity {
        /**
         * Only the positive button is set.
         */
        override val negativeButtonText: Nothing? = null
        override val onNegativePressed: () -> Unit = {}
        override val neutralButtonText: Nothing? = null
        override val onNeutralPressed: () -> Unit = {}
    }
}
