/*
 * Drives the OAuth sign-in flow under Robolectric. The page sends OpenWebAuthenticationView
 * through the harness, and the page's activity starts OAuthCustomTabActivity for a result. That
 * screen then opens the authorization URL with an ACTION_VIEW intent. Each test gives the sign-in
 * screen a redirect, a cancel or nothing. It then hands the screen's result back to the page's
 * activity and checks the JavaScript callback script the harness records. openSignIn must run
 * before finish, because finish reads the signIn controller that openSignIn builds. The last test
 * checks a malformed request and a command built on the application context.
 */
package com.zenvanex.cycomi

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.zenvanex.cycomi.features.authentication.OAuthCustomTabActivity
import com.zenvanex.cycomi.features.authentication.OpenWebAuthenticationViewCommand
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * JUnit makes a new test instance for each test method, so each test starts and closes its own
     * harness.
     */
    private val app = AppHarness()
    /**
     * Set by openSignIn or by the never-started test. If neither ran, finish throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var signIn: ActivityController<OAuthCustomTabActivity>

    @Before
    fun start() {
        app.start()
    }

    @After
    fun tearDown() = app.close()

    /** The page asks for sign-in; the sign-in screen opens the custom tab on the service's page. */
    private fun openSignIn(): Intent {
        assertTrue(app.send("OpenWebAuthenticationView", """{"authUrl":"https://auth.example/authorize?client_id=cycomi","isPrivate":false}"""))
        var started: Intent? = null
        // nextStartedActivityForResult removes the entry it returns, so the also block keeps the
        // intent from the poll that found it.
        app.waitUntil { shadowOf(app.activity).nextStartedActivityForResult?.intent?.also { started = it } != null }
        signIn = Robolectric.buildActivity(OAuthCustomTabActivity::class.java, started)
        // Set before setup() runs onCreate, so the screen sees the app's package as its caller
        // from creation on.
        shadowOf(signIn.get()).setCallingPackage("com.zenvanex.cycomi")
        signIn.setup()
        app.idle()
        val customTab = shadowOf(signIn.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, customTab.action)
        assertEquals("https://auth.example/authorize?client_id=cycomi", customTab.dataString)
        return started!!
    }

    /** The sign-in screen's result reaches the page's activity; gives the callback script. */
    private fun finish(started: Intent): String {
        assertTrue(signIn.get().isFinishing)
        // Forwards the same intent that was started, so Robolectric can match the result to the
        // page's request.
        shadowOf(app.activity).receiveResult(started, shadowOf(signIn.get()).resultCode, shadowOf(signIn.get()).resultIntent)
        app.waitUntil { app.callbackScript() != null }
        return app.callbackScript()!!
    }

    @Test
    fun theRedirectGivesCodeAndState() {
        val started = openSignIn()
        // newIntent hands the redirect to the already created screen, as a custom-tab redirect
        // arrives.
        signIn.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("cycomics://auth-id/oauth2redirect?code=c1&state=s1")))
        assertEquals("""window.callback.OpenWebAuthenticationView("{\"isSuccess\":true,\"data\":{\"code\":\"c1\",\"state\":\"s1\"}}");""", finish(started))
    }

    @Test
    fun anErrorRedirectFails() {
        val started = openSignIn()
        signIn.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://comics.example/app/auth-id/oauth2redirect?error=access_denied&error_description=no")))
        val script = finish(started)
        // The message joins error and error_description with " - ", so access_denied and no give
        // "access_denied - no".
        assertTrue(script, script.contains("""\"resultCode\":111""") && script.contains("access_denied - no"))
    }

    @Test
    fun cancellingTheDialogGivesEmptyCodeAndState() {
        val started = openSignIn()
        app.waitUntil { app.texts().contains("Sign In") }
        app.tap("Cancel")
        assertEquals("""window.callback.OpenWebAuthenticationView("{\"isSuccess\":true,\"data\":{\"code\":\"\",\"state\":\"\"}}");""", finish(started))
    }

    @Test
    fun aRedirectToAScreenThatNeverStartedIsDroppedAsACancel() {
        assertTrue(app.send("OpenWebAuthenticationView", """{"authUrl":"https://auth.example/authorize","isPrivate":true}"""))
        var started: Intent? = null
        app.waitUntil { shadowOf(app.activity).nextStartedActivityForResult?.intent?.also { started = it } != null }
        // Built straight from the redirect intent, not from the started one, so no sign-in ever
        // began. The result must still read as a cancel, with an empty code.
        signIn = Robolectric.buildActivity(OAuthCustomTabActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("cycomics://auth-id/oauth2redirect?code=c1&state=s1"))).setup()
        assertTrue(finish(started!!).contains("""\"code\":\"\""""))
    }

    @Test
    fun badRequestsAndContextsAreRefused() = runBlocking {
        assertTrue(app.post("OpenWebAuthenticationView", "{").contains("""\"resultCode\":102"""))
        val command = OpenWebAuthenticationViewCommand(ApplicationProvider.getApplicationContext<Application>())
        // The command has the application context, not an activity, and it refuses with resultCode
        // 112.
        assertTrue(command.executeWithWorker("""{"authUrl":"https://auth.example","isPrivate":false}""").result.contains("\"resultCode\":112"))
    }
}
