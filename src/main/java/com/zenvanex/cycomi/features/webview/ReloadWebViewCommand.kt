/*
 * Requests a WebView reload by posting to WebViewEventBus and succeeds at once, before the reload
 * has happened.
 */
package com.zenvanex.cycomi.features.webview

import android.content.Context
import com.zenvanex.cycomi.features.core.CommandResult
import com.zenvanex.cycomi.features.core.ICommand

class ReloadWebViewCommand(context: Context) : ICommand(context) {
    override suspend fun execute(requestMessage: String): CommandResult {
        WebViewEventBus.postReload()
        return CommandResult.success(ReloadWebViewCommandResponse())
    }
}
