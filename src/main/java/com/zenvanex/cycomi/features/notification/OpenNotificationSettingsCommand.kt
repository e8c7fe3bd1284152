/*
 * Opens the notification settings screen for the command's context, which must be an Activity, and
 * reports success with an empty response.
 */
package com.zenvanex.cycomi.features.notification

import android.app.Activity
import android.content.Context
import com.zenvanex.cycomi.features.core.CommandResult
import com.zenvanex.cycomi.features.core.CycomiError
import com.zenvanex.cycomi.features.core.ICommand
import com.zenvanex.cycomi.features.core.notification.NotificationRegister
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 通知設定画面を開くコマンドクラスです。
 *
 * @param context [Context] インスタンス
 */
class OpenNotificationSettingsCommand(
    context: Context,
) : ICommand(context) {
    override suspend fun execute(requestMessage: String): CommandResult {
        // A context that is not an Activity fails with InternalError before any settings call is
        // made.
        val activity = context as? Activity ?: return CommandResult.failure(CycomiError.InternalError, "Failed to cast context to Activity.")

        // The settings call runs on the main dispatcher; immediate skips redispatching when
        // already on it.
        withContext(Dispatchers.Main.immediate) {
            NotificationRegister.instance.openNotificationSettings(activity)
        }

        return CommandResult.success(OpenNotificationSettingsCommandResponse())
    }
}
