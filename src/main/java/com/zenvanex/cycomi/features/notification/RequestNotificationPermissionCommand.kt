/*
 * Asks the user for notification permission only while the status is still undetermined, then
 * returns whether it was granted. The status check comes before the Activity cast, so a decided
 * status fails with PreConditionFailed even when the context is not an Activity.
 */
package com.zenvanex.cycomi.features.notification

import android.app.Activity
import android.content.Context
import com.zenvanex.cycomi.features.core.CommandResult
import com.zenvanex.cycomi.features.core.CycomiError
import com.zenvanex.cycomi.features.core.ICommand
import com.zenvanex.cycomi.features.core.notification.NotificationRegister
import com.zenvanex.cycomi.features.core.notification.NotificationStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 通知権限をリクエストするコマンドクラスです。
 *
 * @param context [Context] インスタンス
 */
class RequestNotificationPermissionCommand(
    context: Context,
) : ICommand(context) {
    override suspend fun execute(requestMessage: String): CommandResult {
        // 決定済みの場合、既にリクエスト済みとしてエラーを返す
        if (NotificationRegister.instance.getNotificationAuthorizationStatus() != NotificationStatus.Undetermined) {
            return CommandResult.failure(CycomiError.PreConditionFailed, "Notification permission is determined.")
        }

        // A context that is not an Activity fails with InternalError.
        val activity = context as? Activity ?: return CommandResult.failure(CycomiError.InternalError, "Failed to cast context to Activity.")

        // The permission request runs on the main dispatcher, and its result becomes isPermitted
        // in the success response.
        val isPermitted =
            withContext(Dispatchers.Main.immediate) {
                NotificationRegister.instance.requestAuthorizationSetting(activity)
            }

        return CommandResult.success(
            RequestNotificationPermissionCommandResponse(
                isPermitted,
            ),
        )
    }
}
