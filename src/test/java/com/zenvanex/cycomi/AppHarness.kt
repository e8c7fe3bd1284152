package com.zenvanex.cycomi

import android.app.ActivityManager
import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.zenvanex.cycomi.features.featureFunctions.viewModel
import com.zenvanex.cycomi.features.webview.CycomiWebMessageHandler
import java.time.Duration
import localserver.FrontServer
import localserver.OmotenashiServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock

/**
 * Starts the app the way a device launches it, with the local servers from stubs/servers, and
 * reads and works its screen. Used by the tests and by AppStart.
 */
private const val SENT = "/* sent */"

class AppHarness(allowList: List<String> = listOf("https://allowed.example")) : AutoCloseable {
    val front = FrontServer(allowList)
    val omotenashi = OmotenashiServer(Integer.getInteger("omotenashi.test.port", 18089))
    private val roots = mutableListOf<ViewRootForTest>()
    lateinit var controller: ActivityController<MainActivity>

    init {
        // A device has been up a while when the app starts; the back key's toast timing reads it.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        System.setProperty("cycomi.frontUrl", front.url())
        ViewRootForTest.onViewCreatedCallback = { synchronized(roots) { roots.add(it) } }
    }

    val activity: MainActivity get() = controller.get()

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity {
        // A device has the store app, which billing needs.
        shadowOf(ApplicationProvider.getApplicationContext<Application>().packageManager)
            .installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        // A new process shows no dialog; the tests share one, so a dialog an earlier test left goes.
        viewModel.dialogState.dismiss()
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        return activity
    }

    /** Launches the app and waits until the WebView has loaded the front. */
    fun start(): MainActivity {
        launch()
        waitUntil { loadedUrl() != null }
        return activity
    }

    /** The user leaves the app for the home screen: it stops, and its process is no longer in front. */
    fun toBackground() {
        controller.pause().stop()
        val context = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(context.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
            ActivityManager.RunningAppProcessInfo().apply {
                processName = context.packageName
                importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
            }
        ))
    }

    /** Runs what is due on the main thread, after moving its clock on by [millis]. */
    fun idle(millis: Long = 0) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        ShadowLooper.idleMainLooper()
    }

    /** Lets the background work and the main thread run until [condition] holds. */
    fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15000
        while (true) {
            // The main thread's clock moves on about as fast as the real one.
            idle(20)
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "Timed out; the screen shows ${texts()}" }
            Thread.sleep(20)
        }
    }

    private fun nodes(): List<SemanticsNode> = synchronized(roots) { roots.toList() }
        .filter { it.view.isAttachedToWindow }
        .flatMap { flatten(it.semanticsOwner.rootSemanticsNode) }

    private fun flatten(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { flatten(it) }

    /** The texts on the screen, the splash and any dialog included. */
    fun texts(): List<String> = nodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    }.filter { it.isNotEmpty() }

    /** Presses the button that shows [text]. */
    fun tap(text: String) {
        val node = nodes().firstOrNull { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null &&
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
        } ?: error("No button \"$text\" on the screen: ${texts()}")
        node.config[SemanticsActions.OnClick].action?.invoke()
        idle()
    }

    fun webView(): WebView? = findWebView(activity.window.decorView)

    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    fun loadedUrl(): String? = webView()?.let { shadowOf(it).lastLoadedUrl }

    /** Acts as the page: posts [json] to window.[api] without waiting for the answer. */
    fun send(api: String, json: String): Boolean {
        val webView = webView() ?: error("The WebView has not started")
        val handler = shadowOf(webView).getJavascriptInterface(api) as CycomiWebMessageHandler? ?: return false
        webView.evaluateJavascript(SENT, null)
        handler.postMessage(json)
        return true
    }

    /** The callback script the page received last, if it came after the last send. */
    fun callbackScript(): String? = webView()?.let { shadowOf(it).lastEvaluatedJavascript }?.takeIf { it != SENT }

    /** Acts as the page: posts [json] to window.[api] and gives the callback script it receives. */
    fun post(api: String, json: String): String {
        check(send(api, json)) { "No window.$api" }
        waitUntil { callbackScript() != null }
        return callbackScript()!!
    }

    override fun close() {
        // Compose's main dispatcher outlives the test: let it finish what it has scheduled.
        idle()
        front.close()
        omotenashi.close()
    }
}

/** What the WebView asks the app's client with when the page follows a link to [url]. */
fun linkRequest(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}
