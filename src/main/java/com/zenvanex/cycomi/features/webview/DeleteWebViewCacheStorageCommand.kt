/*
 * Asks WebView listeners, through the event bus, to clear cache and storage, and returns success
 * at once.
 */
package com.zenvanex.cycomi.features.webview

import android.content.Context

import com.zenvanex.cycomi.features.core.CommandResult
import com.zenvanex.cycomi.features.core.ICommand

class DeleteWebViewCacheStorageCommand(context: Context) :
    ICommand(context) {
    /**
     * The request message is ignored.
     */
    override suspend fun execute(requestMessage: String): CommandResult {
        WebViewEventBus.postClearCacheAndStorage()
        return CommandResult.success(DeleteWebViewCacheStorageCommandResponse())
    }
}
