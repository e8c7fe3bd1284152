/*
 * Runs a user-data reset as a chain of callbacks. Notification unregistration comes first, and a
 * coroutine starts only after it succeeds. That coroutine deletes the user secret, reruns app
 * setup, posts a WebView clear event and relaunches MainActivity. execute does not wait for any of
 * these steps before it returns.
 */
package com.zenvanex.cycomi.features.test

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.ContextCompat
import com.zenvanex.cycomi.ApplicationInitializer
import com.zenvanex.cycomi.MainActivity
import com.zenvanex.cycomi.features.core.CommandResult
import com.zenvanex.cycomi.features.core.ICommand
import com.zenvanex.cycomi.features.core.notification.NotificationRegister
import com.zenvanex.cycomi.features.user.UserSecretController
import com.zenvanex.cycomi.features.webview.WebViewEventBus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * ユーザーデータをリセットするコマンドクラス
 * 1. ユーザーシークレットをクリア
 * 2. 初期化処理を再実行
 * 3. WebViewのキャッシュ・ストレージをクリア
 * 4. MainActivityを再起動
 */
class ResetUserDataCommand(context: Context) : ICommand(context) {

    /**
     * SupervisorJob keeps this scope usable after a launched reset fails, and Dispatchers.Main
     * runs the steps on the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override suspend fun execute(requestMessage: String): CommandResult {
        // 通知登録を解除
        NotificationRegister.instance.unregister { success ->
            if (!success) {
                // 登録解除に失敗した場合は処理を止める
                return@unregister
            }

            scope.launch {
                // ユーザーシークレットを削除
                val deleteSecretResult = UserSecretController.instance.deleteUserInfo()
                // A failed delete skips setup, the WebView clear and the relaunch.
                if (!deleteSecretResult) {
                    // 削除に失敗した場合は処理を中止
                    return@launch
                }

                // 初期化処理を再実行
                ApplicationInitializer.setupApp(context)

                // WebViewのキャッシュ・ストレージをクリア
                WebViewEventBus.postClearCacheAndStorage()

                // MainActivityを再起動
                val intent = Intent(context, MainActivity::class.java).apply {
                    data = Uri.parse("cycomics://")
                    // NEW_TASK lets the start succeed when context is not an Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                ContextCompat.startActivity(context, intent, null)
            }
        }

        // This returns success at once, even if unregistration or deletion later fails.
        return CommandResult.success(ResetUserDataCommandResponse())
    }
}
