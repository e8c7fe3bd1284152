/*
 * Decodes a JSON request holding a user ID and contact ID, rejects empty values, and stores both
 * values in local data. Only after both saves succeed does it pass the user ID to the
 * notification, ad and logging components and the contact ID to the logger. Each failure returns a
 * CycomiError together with a message that names the fields involved.
 */
package com.zenvanex.cycomi.features.user

import android.content.Context
import com.zenvanex.cycomi.features.core.ClientLogger
import com.zenvanex.cycomi.features.core.CommandResult
import com.zenvanex.cycomi.features.core.CycomiError
import com.zenvanex.cycomi.features.core.ICommand
import com.zenvanex.cycomi.features.core.LocalDataAccessor
import com.zenvanex.cycomi.features.core.LocalDataKeys
import com.zenvanex.cycomi.features.core.advertisement.CycomiAdProvider
import com.zenvanex.cycomi.features.core.notification.NotificationRegister
import com.zenvanex.cycomi.util.Utils
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

class SaveUserIdCommand(context: Context) : ICommand(context) {
    override suspend fun execute(requestMessage: String): CommandResult {
        // With the nullable serializer, a literal JSON null decodes to null; that null, like a
        // null from Utils.tryOrNull, ends in InvalidParameter.
        val request = Utils.tryOrNull {
            Json.decodeFromString(SaveUserIdCommandRequest.serializer().nullable, requestMessage)
        } ?: return CommandResult.failure(CycomiError.InvalidParameter, "Failed to decode message data.")

        val localData = LocalDataAccessor.instance

        // userId/contactIdの必須チェック
        if (request.userId.isEmpty() || request.contactId.isEmpty()) {
            // Names are collected so one message reports every empty field, e.g. both empty gives
            // "Parameter missing: userId, contactId."
            val paramNames = mutableListOf<String>()
            if (request.userId.isEmpty()) paramNames.add("userId")
            if (request.contactId.isEmpty()) paramNames.add("contactId")
            val msg = "Parameter missing: ${paramNames.joinToString(", ")}."
            return CommandResult.failure(CycomiError.InvalidParameter, msg)
        }

        // LocalDataに保存
        val userIdSaved = localData.put(LocalDataKeys.userId, request.userId)
        // Both puts run even when the first fails, so the message can list each key that did not
        // save.
        val contactIdSaved = localData.put(LocalDataKeys.contactId, request.contactId)
        if (!userIdSaved || !contactIdSaved) {
            val paramNames = mutableListOf<String>()
            if (!userIdSaved) paramNames.add("userId")
            if (!contactIdSaved) paramNames.add("contactId")
            if (paramNames.isNotEmpty()) {
                val msg = "Failed to save: ${paramNames.joinToString(", ")}."
                return CommandResult.failure(CycomiError.DataSaveFailed, msg)
            }
        }

        // 以降、各SDKの設定も更新
        NotificationRegister.instance.setUserId(request.userId)
        CycomiAdProvider.instance.setUserId(request.userId)
        ClientLogger.setCycomiUserId(request.userId)
        ClientLogger.setContactId(request.contactId)

        return CommandResult.success(SaveUserIdCommandResponse())
    }
}
