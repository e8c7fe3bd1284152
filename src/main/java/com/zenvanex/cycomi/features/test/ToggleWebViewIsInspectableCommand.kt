/*
 * Flips the stored WebView inspectable flag in non-debug builds, saves the new value through the
 * shared LocalDataAccessor and returns it in a ToggleWebViewIsInspectableCommandResponse; the
 * request message is never read.
 */
package com.zenvanex.cycomi.features.test

import android.content.Context

import com.zenvanex.cycomi.BuildConfig
import com.zenvanex.cycomi.features.core.CommandResult
import com.zenvanex.cycomi.features.core.CycomiError
import com.zenvanex.cycomi.features.core.ICommand
import com.zenvanex.cycomi.features.core.LocalDataAccessor
import com.zenvanex.cycomi.features.core.LocalDataKeys

/**
 * Cycomi toggle webview is inspectable command.
 */
internal class ToggleWebViewIsInspectableCommand(context: Context) : ICommand(context) {
    override suspend fun execute(requestMessage: String): CommandResult {
        // Debug builds stop here with PreConditionFailed, before any stored data is read or
        // written.
        if (BuildConfig.DEBUG) {
            return CommandResult.failure(CycomiError.PreConditionFailed, "This API is supported only in release builds.")
        }

        val dataAccessor = LocalDataAccessor.instance
        // Invert data
        val nextIsInspectable = dataAccessor.get(LocalDataKeys.webViewIsInspectable) == false
        // The value written is true only when the stored value was exactly false; a stored true or
        // null writes false.
        if (!dataAccessor.put(LocalDataKeys.webViewIsInspectable, nextIsInspectable)) {
            return CommandResult.failure(CycomiError.DataSaveFailed, "Failed to save: webViewIsInspectable.")
        }

        // The response carries the value just saved, not the previous one.
        return CommandResult.success(ToggleWebViewIsInspectableCommandResponse(nextIsInspectable))
    }
}
