package com.zenvanex.cycomi

import android.webkit.CookieManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = AppHarness()

    @After
    fun tearDown() = app.close()

    @Test
    fun startsShowsTheSplashAndLoadsTheFront() {
        app.launch()
        assertTrue(app.texts().toString(), app.texts().contains("Version: 8.080.00"))
        app.waitUntil { app.loadedUrl() != null }
        assertEquals(app.front.url() + "/launch", app.loadedUrl())
        val cookies = CookieManager.getInstance().getCookie(app.front.url())
        assertTrue(cookies, cookies.contains("clientVersion=8.080.00"))
        assertTrue(app.front.appInfoHeaders[0]["X-cycomi-client-version"].toString(), app.front.appInfoHeaders[0]["X-cycomi-client-version"] == listOf("8.080.00"))
    }
}
