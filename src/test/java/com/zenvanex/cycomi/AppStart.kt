package com.zenvanex.cycomi

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import com.google.firebase.messaging.RemoteMessage
import jp.zenvanex.omotenashi.push.PushRemoteListenerService
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The app's start (not a test): `bash build/start.sh [deep link]`. Prints the screen, then reads
 * lines from standard input: `<ApiName> <json>` acts as the page, `tap <text>` presses a button
 * (or a notification with that title), `back`, `open <uri>`, `push <json>`.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val app = AppHarness()
    private val lastScreen = mutableMapOf<String, String>()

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
                    "back" -> app.activity.onBackPressedDispatcher.onBackPressed()
                    "open" -> app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(rest)))
                    "push" -> push(JSONObject(rest))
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
            Thread.sleep(20)
        }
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
        generateSequence { shadowOf(app.activity).nextStartedActivity }.forEach { started ->
            println("started: ${started.action ?: ""} ${started.dataString ?: ""} ${started.`package` ?: started.component?.className ?: ""}")
            if (started.component?.className == MainActivity::class.java.name) app.controller.newIntent(started)
        }
        val url = app.loadedUrl()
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
