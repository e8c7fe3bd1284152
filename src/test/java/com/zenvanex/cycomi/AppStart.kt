package com.zenvanex.cycomi

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import androidx.activity.ComponentActivity
import com.google.firebase.messaging.RemoteMessage
import jp.zenvanex.omotenashi.push.PushRemoteListenerService
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/**
 * The app's start (not a test): `bash build/start.sh [deep link]`. Prints the screen, then reads
 * lines from standard input: `<ApiName> <json>` acts as the page, `tap <text>` presses a button
 * (or a notification with that title), `back`, `open <uri>`, `push <json>`, `link <url>`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val app = AppHarness()
    private val lastScreen = mutableMapOf<String, String>()
    /** Another of the app's screens (the sign-in screen) in front of MainActivity, if one is open. */
    private var screen: ActivityController<out Activity>? = null
    /** The intent that screen was started with, when MainActivity awaits its result. */
    private var request: Intent? = null

    @Test
    fun run() = app.use {
        val link = System.getProperty("cycomi.startLink").orEmpty()
        app.launch(if (link.isEmpty()) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        settle()
        printScreen()
        generateSequence(::readLine).forEach { line ->
            val (word, rest) = line.trim().split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            println("> $line")
            runCatching {
                when (word) {
                    "" -> Unit
                    "tap" -> tap(rest)
                    "back" -> back()
                    "open" -> open(Intent(Intent.ACTION_VIEW, Uri.parse(rest)).addCategory(Intent.CATEGORY_BROWSABLE))
                    "push" -> push(JSONObject(rest))
                    "link" -> link(rest)
                    else -> if (!app.send(word, rest.ifEmpty { "{}" })) println("(the page has no window.$word)")
                }
            }.onFailure { println("! $it") }
            settle()
            printScreen()
        }
    }

    private fun settle() {
        val end = System.currentTimeMillis() + 1500
        while (System.currentTimeMillis() < end) {
            app.idle(20)
            finishScreen()
            Thread.sleep(20)
        }
    }

    /** Opens one of the app's own screens as the device would, for a result if it was asked for. */
    @Suppress("UNCHECKED_CAST")
    private fun startScreen(intent: Intent, forResult: Boolean) {
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
        if (forResult) shadowOf(controller.get()).setCallingPackage(app.activity.packageName)
        request = intent.takeIf { forResult }
        screen = controller.setup()
    }

    /** A screen that has finished closes, and its result goes back to MainActivity. */
    private fun finishScreen() {
        val done = screen?.takeIf { it.get().isFinishing } ?: return
        screen = null
        done.pause().stop().destroy()
        request?.let { shadowOf(app.activity).receiveResult(it, shadowOf(done.get()).resultCode, shadowOf(done.get()).resultIntent) }
    }

    /** The back key goes to the screen in front; the WebView reports its history when it went back. */
    private fun back() {
        val webView = app.webView()
        val wentBack = webView?.let { shadowOf(it).goBackInvocations }
        (screen?.get() as? ComponentActivity ?: app.activity).onBackPressedDispatcher.onBackPressed()
        if (webView != null && shadowOf(webView).goBackInvocations != wentBack) {
            shadowOf(webView).webViewClient.doUpdateVisitedHistory(webView, webView.url, false)
        }
    }

    /** A link goes to the open screen whose manifest intent filter takes it (a sign-in redirect), else to MainActivity. */
    private fun open(intent: Intent) {
        val takers = app.activity.packageManager.queryIntentActivities(intent, 0).map { it.activityInfo.name }
        screen?.takeIf { it.get().javaClass.name in takers }?.newIntent(intent) ?: app.controller.newIntent(intent)
    }

    /** The page follows a link: the WebView asks the app first, and loads it unless the app takes it over. */
    private fun link(url: String) {
        val webView = app.webView() ?: error("The WebView has not started")
        val shadow = shadowOf(webView)
        if (shadow.webViewClient.shouldOverrideUrlLoading(webView, linkRequest(url))) return
        if (webView.copyBackForwardList().size == 0) shadow.pushEntryToHistory(app.loadedUrl())
        shadow.pushEntryToHistory(url)
        webView.loadUrl(url)
        shadow.webViewClient.doUpdateVisitedHistory(webView, url, false)
    }

    private fun tap(text: String) {
        if (app.texts().contains(text)) return app.tap(text)
        val notification = notifications().firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == text }
            ?: error("No button or notification \"$text\"")
        val intent = shadowOf(notification.contentIntent).savedIntent
        if (intent.component?.className == MainActivity::class.java.name) app.controller.newIntent(intent).start().resume()
        else app.activity.startActivity(intent)
    }

    /** A data message arrives while the app is in the background. */
    private fun push(json: JSONObject) {
        app.toBackground()
        val data = json.keys().asSequence().associateWith { json.get(it).toString() }
        val service = Robolectric.buildService(PushRemoteListenerService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(data, RemoteMessage.PRIORITY_HIGH))
    }

    private fun notifications(): List<Notification> =
        shadowOf(app.activity.getSystemService(NotificationManager::class.java)).allNotifications

    /** Prints each part of the screen that changed since the last time. */
    private fun printScreen() {
        generateSequence { shadowOf(app.activity).nextStartedActivityForResult }.forEach { forResult ->
            val started = forResult.intent
            println("started: ${started.action ?: ""} ${started.dataString ?: ""} ${started.`package` ?: started.component?.className ?: ""}")
            when {
                started.component?.className == MainActivity::class.java.name -> app.controller.newIntent(started)
                started.component?.packageName == app.activity.packageName -> startScreen(started, forResult.requestCode >= 0)
            }
        }
        val url = app.webView()?.url
        val parts = linkedMapOf(
            "screen" to app.texts().joinToString(" | "),
            "webview" to (url ?: "(not loaded)"),
            "cookies" to (url?.let { CookieManager.getInstance().getCookie(it) } ?: ""),
            "notifications" to notifications().joinToString(" | ") {
                it.extras.getString(Notification.EXTRA_TITLE) + " / " + it.extras.getCharSequence(Notification.EXTRA_TEXT)
            },
            "page received" to (app.callbackScript() ?: ""),
            "toast" to (ShadowToast.getTextOfLatestToast() ?: ""),
            "closed" to (if (app.activity.isFinishing) "the app has closed" else ""),
        )
        parts.forEach { (name, value) ->
            if (lastScreen[name] != value && value.isNotEmpty()) println("$name: $value")
        }
        lastScreen.putAll(parts)
    }
}
