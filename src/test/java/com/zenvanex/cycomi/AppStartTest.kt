/*
 * Drives the whole app through one AppHarness per test: each test launches or starts MainActivity,
 * talks to the page bridge with post, and checks what the app leaves behind in the splash texts,
 * the loaded URL, cookies, stored local data and the activities it starts. post returns the
 * callback script the page would receive, so answers are checked as escaped JSON inside that
 * script. Checks that depend on loading or restarting poll with waitUntil instead of asserting at
 * once.
 */
package com.zenvanex.cycomi

import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import com.zenvanex.cycomi.features.core.LocalDataAccessor
import com.zenvanex.cycomi.features.core.LocalDataKeys
import com.zenvanex.cycomi.features.test.ResetUserDataCommand
import com.zenvanex.cycomi.features.user.UserSecretController
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = AppHarness()

    /**
     * JUnit runs this after every test, passed or failed, so each test's harness is closed before
     * the next test builds its own.
     */
    @After
    fun tearDown() = app.close()

    @Test
    fun startsShowsTheSplashAndLoadsTheFrontWithCookies() {
        // The splash version text is read straight after launch, before anything waits for the
        // page to load.
        app.launch()
        assertTrue(app.texts().toString(), app.texts().contains("Version: 8.080.00"))
        app.waitUntil { app.loadedUrl() != null }
        // The first page load goes to the front server's /launch path.
        assertEquals(app.front.url() + "/launch", app.loadedUrl())
        val cookies = CookieManager.getInstance().getCookie(app.front.url())
        // With no stored secret the app starts on a temporary one, so the cookie says
        // isTemporarySecret=true next to the client version.
        assertTrue(cookies, cookies.contains("clientVersion=8.080.00") && cookies.contains("isTemporarySecret=true"))
        // appInfoHeaders[0] is the header map of the first app-info request the front server saw;
        // each header maps to a list of values, hence the one-element list.
        assertEquals(listOf("8.080.00"), app.front.appInfoHeaders[0]["X-cycomi-client-version"])
    }

    @Test
    fun bridgeAnswersCommandsAndRefusesDebugCommandsInARelease() {
        app.start()
        val secret = app.post("GetSecret", "{}")
        // The secret is 36 characters of hex digits and hyphens, the length of a UUID string, and
        // its quotes are escaped because it sits inside the callback's string argument.
        assertTrue(secret, secret.matches(Regex("""window\.callback\.GetSecret\("\{\\"isSuccess\\":true,\\"data\\":\{\\"secret\\":\\"[0-9a-f-]{36}\\"\}\}"\);""")))
        val debug = app.post("ToggleWebViewIsInspectable", "{}")
        // Through the bridge this debug command is refused with result code 104, yet
        // CoreCommandsTest runs it directly with executeWithWorker.
        assertTrue(debug, debug.contains("""\"resultCode\":104"""))
    }

    @Test
    fun saveUserIdSavesTheIdsAndRefusesEmptyOnes() {
        app.start()
        assertTrue(app.post("SaveUserId", """{"userId":"u1","contactId":"c1"}""").contains("""\"isSuccess\":true"""))
        assertEquals("u1", LocalDataAccessor.instance.get(LocalDataKeys.userId))
        assertEquals("c1", LocalDataAccessor.instance.get(LocalDataKeys.contactId))
        val empty = app.post("SaveUserId", """{"userId":"","contactId":""}""")
        // Both empty ids are refused together with 102, and the message names both fields.
        assertTrue(empty, empty.contains("""\"resultCode\":102""") && empty.contains("userId, contactId"))
    }

    @Test
    fun aDeepLinkReloadsWithItsRedirect() {
        app.start()
        // A VIEW intent delivered to the running activity, the way a link arrives while the app is
        // open.
        app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("cycomics://episode/5")))
        app.waitUntil { app.loadedUrl()?.endsWith("?redirect=episode/5") == true }
    }

    @Test
    fun thePageCanReloadAndClearTheWebViewCache() {
        app.start()
        val webView = shadowOf(app.webView()!!)
        assertTrue(app.post("ReloadWebView", "{}").contains("""\"isSuccess\":true"""))
        // The reload follows the bridge's answer, so the reload count is polled rather than
        // checked at once.
        app.waitUntil { webView.reloadInvocations == 1 }
        assertTrue(app.post("DeleteWebViewCacheStorage", "{}").contains("""\"isSuccess\":true"""))
        // The cache must be cleared with disk files included; a clear that kept disk files would
        // not satisfy this wait.
        app.waitUntil { webView.wasClearCacheCalled() && webView.didClearCacheIncludeDiskFiles() }
    }

    @Test
    fun resetUserDataStartsAgainAsANewUser() = runBlocking {
        app.start()
        // Finalising first gives the reset a committed secret to remove, so the checks below show
        // it was really deleted.
        app.post("FinalizeTemporarySecret", "{}")
        val old = UserSecretController.instance.secret
        // The command runs directly, not through the page.
        assertTrue(ResetUserDataCommand(app.activity).executeWithWorker("{}").isSuccess)
        var restart: Intent? = null
        // Polls for the next started activity and keeps the first one found as the restart intent.
        app.waitUntil { shadowOf(app.activity).nextStartedActivity?.also { restart = it } != null }
        assertEquals(MainActivity::class.java.name, restart!!.component!!.className)
        assertEquals("cycomics://", restart!!.dataString)
        assertTrue(UserSecretController.instance.isTemporarySecret)
        assertTrue(UserSecretController.instance.secret != old)
        assertEquals(null, LocalDataAccessor.instance.get(LocalDataKeys.secret))
        assertTrue(shadowOf(app.webView()!!).wasClearCacheCalled())
    }

    @Test
    fun backShowsTheToastThenLeaves() {
        app.start()
        // The first back press only shows the toast; idle lets the toast be posted before it is
        // read.
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.idle()
        assertEquals("もう一度戻る操作を行うとアプリが終了します", ShadowToast.getTextOfLatestToast())
        // A second press, without anything else in between, finishes the activity.
        app.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(app.activity.isFinishing)
    }
}
