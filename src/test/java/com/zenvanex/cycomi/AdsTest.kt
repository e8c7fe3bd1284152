/*
 * Drives the rewarded-ad commands on a started app through the page's message API. A loaded ad
 * shows once with a reward, and a second show gives code 107. A show from an application context
 * gives 112, and the debugger opens once the app has started.
 */
package com.zenvanex.cycomi

import androidx.test.core.app.ApplicationProvider
import com.zenvanex.cycomi.features.advertisement.OpenMediationDebuggerCommand
import com.zenvanex.cycomi.features.advertisement.ShowRewardedAdCommand
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    private val app = AppHarness()

    @Before
    fun start() {
        app.start()
    }

    @After
    fun tearDown() = app.close()

    @Test
    fun aLoadedAdIsShownOnceAndRewarded() {
        // The expected text is the callback script the page receives, which wraps the JSON result
        // in window.callback.LoadRewardedAd.
        assertEquals("""window.callback.LoadRewardedAd("{\"isSuccess\":true,\"data\":{}}");""", app.post("LoadRewardedAd", "{}"))
        val shown = app.post("ShowRewardedAd", """{"placement":"episode"}""")
        // The network name is whatever network the ad came from.
        val rewarded = Regex("""\\"isRewarded\\":true,\\"adUnitId\\":\\"YOUR_APPLOVIN_AD_UNIT_ID\\",\\"networkName\\":\\"\w+\\",\\"networkPlacement\\":\\"episode\\"""")
        assertTrue(shown, rewarded.containsMatchIn(shown))
        // The ad is used up.
        val again = app.post("ShowRewardedAd", """{"placement":"episode"}""")
        assertTrue(again, again.contains("""\"resultCode\":107"""))
    }

    @Test
    fun showingNeedsAnActivityAndTheDebuggerOpensOnceInitialised() = runBlocking {
        val application = ApplicationProvider.getApplicationContext<android.app.Application>()
        assertTrue(ShowRewardedAdCommand(application).executeWithWorker("""{"placement":"p"}""").result.contains("\"resultCode\":112"))
        // app.activity is an Activity, unlike the application context used just above.
        assertTrue(OpenMediationDebuggerCommand(app.activity).executeWithWorker("{}").isSuccess)
    }
}
