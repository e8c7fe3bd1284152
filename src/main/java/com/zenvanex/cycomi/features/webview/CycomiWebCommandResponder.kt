/*
 * Returns a command result to the page by calling window.callback.<apiName> with the result
 * string, then logs the callback. An error is logged as well when the result is not successful.
 */
package com.zenvanex.cycomi.features.webview

import android.webkit.WebView
import com.zenvanex.cycomi.features.core.ClientLogger
import com.zenvanex.cycomi.features.core.CommandResult
import com.zenvanex.cycomi.features.core.ICommandResponder
import com.zenvanex.cycomi.features.core.Target
import com.zenvanex.cycomi.features.core.utils.EncodableDictionary
import org.json.JSONObject

class CycomiWebCommandResponder(
    private val webView: WebView,
    private val apiName: String): ICommandResponder {

    override fun callback(data: CommandResult) {
        val message = data.result
        // 結果はJSの文字列リテラルとしてエスケープして渡す
        val script = "window.callback.$apiName(${JSONObject.quote(message)});"
        // The script runs later on the WebView's thread, so the logging below happens before it.
        webView.post {
            webView.evaluateJavascript(script, null)
        }
        ClientLogger.callbackCalled(Target.FRONTEND, apiName, EncodableDictionary().add("message", message))
        if (!data.isSuccess) {
            ClientLogger.errorOccurred("JS API is failed. : " + apiName, "", EncodableDictionary().add("message", message))
        }
    }
}
