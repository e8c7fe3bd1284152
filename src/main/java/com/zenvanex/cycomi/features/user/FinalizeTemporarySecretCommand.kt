/*
 * Turns a temporary secret into a saved one and then hands it to notifications and the logger. The
 * steps run in this order, and each failure stops the steps after it.
 */
package com.zenvanex.cycomi.features.user

import android.content.Context
import com.zenvanex.cycomi.features.core.ClientLogger
import com.zenvanex.cycomi.features.core.CommandResult
import com.zenvanex.cycomi.features.core.CycomiError
import com.zenvanex.cycomi.features.core.ICommand
import com.zenvanex.cycomi.features.core.notification.NotificationRegister

/**
 * Saves the temporary secret and registers it, as setupApp does for a saved secret.
 */
class FinalizeTemporarySecretCommand(context: Context) : ICommand(context) {
    override suspend fun execute(requestMessage: String): CommandResult {
        val controller = UserSecretController.instance
        // Only a temporary secret can be finalized; any other secret returns PreConditionFailed
        // and nothing is saved.
        if (!controller.isTemporarySecret) {
            return CommandResult.failure(CycomiError.PreConditionFailed, "The secret is not temporary.")
        }
        if (!controller.commitSecret()) {
            return CommandResult.failure(CycomiError.DataSaveFailed, "Failed to save the secret.")
        }

        // Both registrations happen only after commitSecret succeeds, so a failed save leaves them
        // untouched.
        NotificationRegister.instance.setSecret(controller.secret)
        ClientLogger.setSecret(controller.secret)
        return CommandResult.success(FinalizeTemporarySecretCommandResponse())
    }
}
