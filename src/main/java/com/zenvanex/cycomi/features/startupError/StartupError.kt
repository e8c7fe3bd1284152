/*
 * Shows the startup failure dialogs and the account-migration recovery flow, each displaying a
 * code built as a section code, a hyphen and a failure code. Both put that code and
 * ClientLogger.startupId into the message and into the contact page URL opened by
 * transitionContact, so the contact request carries the same pair the user saw. The recovery flow
 * is a suspend loop over two confirm dialogs. The error dialogs are opened from plain functions
 * that do not wait for the user.
 */
package com.zenvanex.cycomi.features.startupError

import android.content.Context
import com.zenvanex.cycomi.extensions.openExternalBrowser
import com.zenvanex.cycomi.features.core.AppInfo
import com.zenvanex.cycomi.features.core.ClientLogger
import com.zenvanex.cycomi.features.core.DialogViewer

/**
 * Needs a Context only to open the contact page in an external browser.
 */
internal class StartupError(private val context: Context) {
    /**
     * アカウントの引き継ぎ失敗関連のログ出力
     * @param value ログメッセージ
     */
    private fun traceRecoveryAction(value: String) {
        ClientLogger.errorOccurred(value, "")
    }

    /**
     * アカウントの引き継ぎ失敗関連のフローのダイアログを表示する。
     * @param errorCode エラーコード
     * @param startupId クライアントで設定された起動IDを設定
     * @return アカウント新規作成を作成する場合はtrue、さもなくばfalseを返す
     */
    private suspend fun showAccountMigrationErrorDialog(errorCode: String, startupId: String): Boolean {
        // The code and startup id shown here are the same values confirmRecoveryAccount passes to
        // transitionContact.
        return DialogViewer.openConfirmDialog(
            title = "アカウントを引き継げませんでした",
            message = """
            お客様のアカウントデータが旧バージョンのため、
            正常に引き継ぐことができませんでした。

            このままご利用になる場合は、以前のデータを破棄して新規のアカウントとして開始できます。
            「新規作成」からお進みください。

            すでに別のアカウントをお持ちの場合は、
            「新規作成」後にログインしていただくことでご利用いただけます。

            コインを購入されたことのあるお客様のアカウントは、
            サポートにて復旧できる場合があります。
            恐れ入りますが、「お問い合わせ」よりご連絡ください。
            CODE:$errorCode
            識別番号:${startupId}
            """
                .trimIndent(),
            positiveButtonText = "新規作成",
            negativeButtonText = "お問い合わせ"
        )
    }

    /**
     * ユーザーアカウント作成の確認ダイアログを表示する
     * @return 作成確定を選んだ場合はtrue、さもなくばfalseを返す
     */
    private suspend fun showCreateUserAccountDialog(): Boolean {
        return DialogViewer.openConfirmDialog(
            title = "",
            message = "新規アカウントデータを作成します\nよろしいですか？",
            positiveButtonText = "OK",
            negativeButtonText = "キャンセル"
        )
    }

    /**
     * お問い合わせ窓口へ遷移する
     * @param errorCode エラーコード
     * @param startupId クライアントで設定された起動IDを設定
     */
    private fun transitionContact(errorCode: String, startupId: String) {
        // With errorCode "A-002" and startupId "xyz", the URL is frontUrl followed by
        // "/contact?errorCode=A-002&startupId=xyz", with both values appended as they are.
        val contactPageUrl = AppInfo.frontUrl + "/contact?errorCode=$errorCode&startupId=$startupId"
        context.openExternalBrowser(contactPageUrl)
    }

    /**
     * ダイアログ復旧フローを実行する
     */
    suspend fun confirmRecoveryAccount() {
        // Fixed to the client section code followed by InitializeSecretError's "002"; the startup
        // id is read once and reused for every dialog and contact link in the loop.
        val errorCode = "${StartupErrorSectionCode.Client.code}-${StartupClientError.InitializeSecretError.code}"
        val startupId = ClientLogger.startupId
        traceRecoveryAction("アカウント引き継ぎ失敗 復旧確認フロー: 開始")
        var isCreateOK = showAccountMigrationErrorDialog(errorCode, startupId)
        // The only exit is a positive answer on the migration dialog followed by a positive answer
        // on the creation dialog. Cancelling creation or choosing contact shows the migration
        // dialog again and logs a new start, so the function suspends until the user agrees to
        // create an account.
        while (true) {
            if (isCreateOK) {
                if (showCreateUserAccountDialog()) {
                    break
                }
            } else {
                traceRecoveryAction("アカウント引き継ぎ失敗 復旧確認フロー: お問い合わせ")
                // Opening the browser does not end the flow; the migration dialog is shown again
                // right after.
                transitionContact(errorCode, startupId)
            }
            traceRecoveryAction("アカウント引き継ぎ失敗 復旧確認フロー: 開始")
            isCreateOK = showAccountMigrationErrorDialog(errorCode, startupId)
        }
        traceRecoveryAction("アカウント引き継ぎ失敗 復旧確認フロー: ユーザー新規作成")
    }

    /**
     * 起動時にクライアント側で発生したエラーをダイアログで表示
     *
     * @param errorCode エラーコード
     */
    fun showStartupClientError(errorCode: StartupClientError) {
        showStartupError("${StartupErrorSectionCode.Client.code}-${errorCode.code}")
    }

    /**
     * 起動時にフロント側で発生したエラーをダイアログで表示
     *
     * @param errorCode エラーコード
     */
    fun showStartupFrontendError(errorCode: String) {
        // The frontend code is used as given; StartupErrorCommand rejects an empty one before
        // calling.
        showStartupError("${StartupErrorSectionCode.Frontend.code}-$errorCode")
    }

    /**
     * 起動時に発生したエラーをダイアログで表示
     *
     * @param code エラーコード
     */
    private fun showStartupError(code: String) {
        val dialog = DialogViewer()
        // Only a positive button is set; pressing it opens the contact page with the code and
        // startup id shown in the message, and the handler then yields false.
        dialog.openErrorDialog(
            title = "起動に失敗しました",
            message = """
                アプリを再起動するか、しばらく時間をおいて再度お試しください。
                問題が解消しない場合は、アプリを削除せず、この画面のスクリーンショットをお控えの上、下の「お問い合わせ」ボタンからサイコミWEB版のお問い合わせページを開いてご連絡ください。
                CODE:$code
                識別番号:${ClientLogger.startupId}
                """
                .trimIndent(),
            positiveButtonText = "お問い合わせ",
            onPositivePressed = {
                transitionContact(code, ClientLogger.startupId)
                false
            }
        )
    }
}
