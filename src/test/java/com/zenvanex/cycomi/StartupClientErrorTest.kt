/*
 * Checks that startup with an empty cycomi.frontUrl system property stops on the failure dialog
 * with code 02-001 and never loads the page. Tapping the contact button must start an ACTION_VIEW
 * intent. Its data is a relative /contact path that carries errorCode=02-001 and a startupId
 * beginning with S-. After that tap, the dialog must still be shown and no web view may appear.
 */
package com.zenvanex.cycomi

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartupClientErrorTest {
    private val app = AppHarness()

    @After
    fun tearDown() = app.close()

    @Test
    fun withoutAFrontUrlTheStartStopsWithTheContactDialog() {
        System.setProperty("cycomi.frontUrl", "")
        app.launch()
        app.waitUntil { app.texts().contains("起動に失敗しました") }
        assertTrue(app.texts().toString(), app.texts().any { it.contains("CODE:02-001") })
        app.tap("お問い合わせ")
        val contact = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, contact.action)
        assertTrue(contact.dataString, contact.dataString!!.startsWith("/contact?errorCode=02-001&startupId=S-"))
        // The dialog stays, and the web view never starts.
        app.waitUntil { app.texts().contains("起動に失敗しました") }
        app.idle(3000)
        assertNull(app.webView())
    }
}
