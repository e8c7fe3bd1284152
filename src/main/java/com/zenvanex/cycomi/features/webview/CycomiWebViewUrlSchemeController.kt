/*
 * Decides where WebView navigations go. A URL whose string starts with the base URL or with any
 * allow-list entry loads in the WebView. Any other URL is cancelled and, once the user confirms a
 * dialog on the supplied scope's main dispatcher, opened in an external app through ACTION_VIEW.
 * If the launch fails, an error dialog is shown and the URI's scheme, host and path are logged.
 * History updates and finished pages report whether the WebView can go back through the callback.
 */
package com.zenvanex.cycomi.features.webview

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.content.ContextCompat

import com.zenvanex.cycomi.features.core.ClientLogger
import com.zenvanex.cycomi.features.core.DialogViewer
import com.zenvanex.cycomi.features.core.utils.EncodableDictionary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * WebViewのURLスキーマを解釈するコントローラ
 */
class CycomiWebViewUrlSchemeController(
    private val baseUrl: String,
    private val allowList: List<String>,
    private val uiScope: CoroutineScope,
    private val onCanGoBackChanged: (Boolean) -> Unit = {}
) : WebViewClient() {
    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        // Runs on every history update, reloads included, so the callback may receive the same
        // value several times in a row.
        onCanGoBackChanged(view.canGoBack())
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        // Reported again when a page finishes loading.
        onCanGoBackChanged(view.canGoBack())
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        // WebView上で開ける場合は何もしない
        if (canOpenInWebView(uri)) {
            // Returning false lets the WebView load the URL itself.
            return false
        }
        // WebView上で開けない場合は外部アプリでの起動を試みる
        val activity = when (val context = view.context) {
            is Activity -> context
            else -> null
        }
        openExternalAppDialog(activity, uri)
        // Returning true cancels the WebView load even if the external launch is later declined or
        // fails.
        return true
    }

    /**
     * 外部アプリを起動するためのダイアログを開く
     *
     * @param activity ActivityContext
     * @param uri 起動に使用するリンク
     */
    private fun openExternalAppDialog(activity: Activity?, uri: Uri) {
        // With Main.immediate the dialog starts without redispatch when already on the main
        // thread; this method returns before the user answers.
        uiScope.launch(Dispatchers.Main.immediate) {
            val result = DialogViewer.openConfirmDialog("確認", "他のアプリで開きます。\n「サイコミ」を離れますがよろしいですか？")
            if (!result) {
                // 否定された場合
                return@launch
            }

            if (activity == null) {
                // Activityが得られない場合は外部アプリの起動ができない
                return@launch
            }

            val intent = Intent(Intent.ACTION_VIEW, uri)
            // Only these three exception types go to the error handler; any other exception
            // propagates inside uiScope.
            try {
                ContextCompat.startActivity(activity, intent, null)
            } catch (ex: ActivityNotFoundException) {
                handleExternalAppLaunchError(uri, ex)
            } catch (ex: SecurityException) {
                handleExternalAppLaunchError(uri, ex)
            } catch (ex: IllegalArgumentException) {
                handleExternalAppLaunchError(uri, ex)
            }
        }
    }

    /**
     * 指定した[uri]をWebViewで開くことができるかを判定します。
     * @param uri 検査対象のURL
     * @return [uri]をWebViewで開くことができる場合は`true`。
     */
    private fun canOpenInWebView(uri: Uri): Boolean {
        val uriString = uri.toString()
        // This is a plain string prefix match: with baseUrl "app", the URI string "app/x" is
        // accepted, and with an empty allow list only the base URL prefix passes.
        return uriString.startsWith(baseUrl) || allowList.any { uriString.startsWith(it) }
    }

    // The dialog is shown before logging; a null message or null URI part is logged as an empty
    // string.
    internal fun handleExternalAppLaunchError(uri: Uri, ex: RuntimeException) {
        displayErrorDialog()
        // エラーログの記録
        ClientLogger.errorOccurred(
            "Failed to start external activity: ${ex.javaClass.simpleName}",
            ex.message ?: "",
            EncodableDictionary()
                .add("scheme", uri.scheme ?: "")
                .add("host", uri.host ?: "")
                .add("path", uri.path ?: "")
        )
    }

    private fun displayErrorDialog() {
        // Empty title, fixed message and a single OK button.
        DialogViewer().openErrorDialog("", "リンク先に問題があるため、アプリを開くことができませんでした。", "OK")
    }
}
