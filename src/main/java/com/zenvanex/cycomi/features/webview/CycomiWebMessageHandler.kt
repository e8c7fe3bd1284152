/*
 * Receives messages that page JavaScript posts under a given name. Each message goes to a new
 * CycomiCommandExecutor whose responder answers through that same name.
 */
package com.zenvanex.cycomi.features.webview

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.zenvanex.cycomi.features.core.ClientLogger
import com.zenvanex.cycomi.features.core.Target
import com.zenvanex.cycomi.features.core.utils.EncodableDictionary
import com.zenvanex.cycomi.features.featureFunctions.CycomiCommandExecutor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CycomiWebMessageHandler (private val webView: WebView, private val name: String, private val bridgeScope: CoroutineScope){
    @JavascriptInterface
    fun postMessage(message: String) {
        // JavascriptInterface calls arrive on a background thread, so the work is moved to the
        // main thread. The message is dropped if bridgeScope has been cancelled.
        bridgeScope.launch(Dispatchers.Main.immediate) {
            ClientLogger.apiCalled(Target.FRONTEND, name, EncodableDictionary().add("message", message))
            // A new responder and executor are made for each message, so calls share no state
            // here.
            val commandResponder = CycomiWebCommandResponder(webView, name)
            val executor = CycomiCommandExecutor(webView.context, commandResponder)
            executor.receiveWithMain(name, message)
        }
    }
}
