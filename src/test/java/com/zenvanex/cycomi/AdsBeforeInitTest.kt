/*
 * Runs the ad commands before the ad provider is initialized. Showing an ad and opening the
 * mediation debugger fail at once with result code 106. Loading instead waits and succeeds only
 * after initialize is called.
 */
package com.zenvanex.cycomi

import androidx.activity.ComponentActivity
import com.zenvanex.cycomi.features.advertisement.LoadRewardedAdCommand
import com.zenvanex.cycomi.features.advertisement.OpenMediationDebuggerCommand
import com.zenvanex.cycomi.features.advertisement.ShowRewardedAdCommand
import com.zenvanex.cycomi.features.core.advertisement.CycomiAdProvider
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AdsBeforeInitTest {
    @Test
    fun beforeInitialisationAdsWaitOrRefuse() = runBlocking {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // As ApplicationInitializer does: the provider is made first and initialised later.
        CycomiAdProvider.create(activity.applicationContext)
        assertTrue(ShowRewardedAdCommand(activity).executeWithWorker("""{"placement":"p"}""").result.contains("\"resultCode\":106"))
        assertTrue(OpenMediationDebuggerCommand(activity).executeWithWorker("{}").result.contains("\"resultCode\":106"))

        val load = async { LoadRewardedAdCommand(activity).executeWithWorker("{}") }
        // Five rounds of idling give the load time to finish if it were going to; it must still be
        // pending.
        repeat(5) { ShadowLooper.idleMainLooper(); delay(20) }
        assertFalse(load.isCompleted)
        CycomiAdProvider.instance.initialize()
        // Robolectric runs posted main-thread work only when the looper is idled, so this loop
        // keeps that work moving until the load completes.
        while (!load.isCompleted) { ShadowLooper.idleMainLooper(); delay(20) }
        assertEquals("{\"isSuccess\":true,\"data\":{}}", load.await().result)
    }
}
