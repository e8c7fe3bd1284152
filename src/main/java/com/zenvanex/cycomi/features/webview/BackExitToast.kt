/*
 * Holds the millisecond timings and the message text used for the press-back-twice-to-exit
 * behaviour.
 */
package com.zenvanex.cycomi.features.webview

internal object BackExitToast {

    /**
     * ユーザーが戻る操作でアプリを終了するまでのウェイト時間
     */
    const val INTERVAL_MS = 2000L

    /**
     * 戻る操作のナビゲーションのタイムアウト時間
     */
    const val BACK_NAVIGATION_TIMEOUT_MS = 5000L

    /**
     * ユーザーが戻る操作を行って、1回目の処理が成功した時に表示するメッセージ
     */
    const val MESSAGE = "もう一度戻る操作を行うとアプリが終了します"
}
