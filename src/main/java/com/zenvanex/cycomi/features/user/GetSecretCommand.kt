/*
 * Ignores the request message and always succeeds with the secret UserSecretController holds,
 * whatever the message contains.
 */
package com.zenvanex.cycomi.features.user

import android.content.Context
import com.zenvanex.cycomi.features.core.CommandResult
import com.zenvanex.cycomi.features.core.ICommand

class GetSecretCommand(context: Context) : ICommand(context) {
    /**
     * Answers the secret that UserSecretController holds, temporary or saved.
     */
    override suspend fun execute(requestMessage: String): CommandResult {
        return CommandResult.success(GetSecretCommandResponse(UserSecretController.instance.secret))
    }
}
