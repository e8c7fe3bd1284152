/*
 * Covers startup and navigation problems. These are no network, a failing front response
 * (app.front.failing), a StartupError call from the page, links off the allowed host, and back
 * navigation. setConnected replaces the active network info that ConnectivityManager reports, so
 * the app sees the device as online or offline. Each retry dialog is driven by tapping its
 * Japanese button label and waiting for the next dialog or for a loaded URL.
 */
package com.zenvanex.cycomi

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartupProblemsTest {
    private val app = AppHarness()

    @After
    fun tearDown() = app.close()

    private fun setConnected(connected: Boolean) {
        val manager = ApplicationProvider.getApplicationContext<android.app.Application>().getSystemService(ConnectivityManager::class.java)
        val state = if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
        val detailed = if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED
        // Both cases use a Wi-Fi network marked available; only the state and detailed state
        // differ between online and offline.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state))
    }

    @Test
    fun withoutNetworkTheRetryDialogWaitsForAConnection() {
        setConnected(false)
        app.launch()
        app.waitUntil { app.texts().contains("ネットワークに接続できません") }
        // A retry while still offline must bring the same dialog back. Only the retry after
        // reconnecting may load the page.
        app.tap("リトライ")
        app.waitUntil { app.texts().contains("ネットワークに接続できません") }
        setConnected(true)
        app.tap("リトライ")
        app.waitUntil { app.loadedUrl() != null }
    }

    @Test
    fun aFailedAppInfoShowsItsRetryDialog() {
        // Set before launch so the first request fails. It is cleared before the retry so the
        // second request succeeds.
        app.front.failing = true
        app.launch()
        app.waitUntil { app.texts().contains("通信エラー") }
        app.front.failing = false
        app.tap("リトライ")
        app.waitUntil { app.loadedUrl() != null }
    }

    @Test
    fun startupErrorFromThePageShowsTheFrontendCode() {
        app.start()
        // An empty errorCode is refused with resultCode 102. E100 is accepted and shown with the
        // 01- prefix, as CODE:01-E100.
        assertTrue(app.post("StartupError", """{"errorCode":"","logMessage":"x"}""").contains("""\"resultCode\":102"""))
        assertTrue(app.post("StartupError", """{"errorCode":"E100","logMessage":"x"}""").contains("""\"isSuccess\":true"""))
        app.waitUntil { app.texts().any { it.contains("CODE:01-E100") } }
    }

    @Test
    fun aLinkOutsideTheAllowListAsksBeforeLeaving() {
        app.start()
        val webView = app.webView()!!
        val client = shadowOf(webView).webViewClient
        // false lets the web view load the allowed host itself. true means the app took the link
        // and asks before leaving.
        assertEquals(false, client.shouldOverrideUrlLoading(webView, linkRequest("https://allowed.example/page")))
        assertEquals(true, client.shouldOverrideUrlLoading(webView, linkRequest("https://other.example/page")))
        app.waitUntil { app.texts().contains("他のアプリで開きます。\n「サイコミ」を離れますがよろしいですか？") }
        app.tap("OK")
        assertEquals(Uri.parse("https://other.example/page"), shadowOf(app.activity).nextStartedActivity.data)

        // No app can open this one.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).checkActivities(true)
        client.shouldOverrideUrlLoading(webView, linkRequest("market://details?id=x"))
        app.waitUntil { app.texts().contains("OK") }
        app.tap("OK")
        app.waitUntil { app.texts().contains("リンク先に問題があるため、アプリを開くことができませんでした。") }
    }

    @Test
    fun backGoesBackInTheWebHistory() {
        app.start()
        val webView = app.webView()!!
        shadowOf(webView).setCanGoBack(true)
        // Reports a visit past the launch page before pressing back. With canGoBack true, the back
        // press must call goBack exactly once and show no toast.
        shadowOf(webView).webViewClient.doUpdateVisitedHistory(webView, app.front.url() + "/launch/next", false)
        app.idle()
        app.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
