/*
 * Checks that the four purchase commands refuse work before billing is ready and after it fails,
 * using a plain ComponentActivity with no harness. StorePurchaser is created before the first
 * check and initialised only between the two checks, so each stage's result codes are seen: 106
 * from all four before initialisation, 114 after it fails.
 */
package com.zenvanex.cycomi

import androidx.activity.ComponentActivity
import com.zenvanex.cycomi.features.core.ICommand
import com.zenvanex.cycomi.features.core.purchase.StorePurchaser
import com.zenvanex.cycomi.features.purchase.FinishPurchaseTransactionCommand
import com.zenvanex.cycomi.features.purchase.GetProductDataFromStoreCommand
import com.zenvanex.cycomi.features.purchase.GetUnfinishPurchaseTransactionCommand
import com.zenvanex.cycomi.features.purchase.StartPurchaseTransactionCommand
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingUnavailableTest {
    @Test
    fun commandsWaitForInitialisationAndReportAnUnsupportedDevice() = runBlocking {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val commands: List<Pair<ICommand, String>> = listOf(
            GetProductDataFromStoreCommand(activity) to """{"productIds":["coin_120"]}""",
            StartPurchaseTransactionCommand(activity) to """{"productId":"coin_120"}""",
            GetUnfinishPurchaseTransactionCommand(activity) to "{}",
            FinishPurchaseTransactionCommand(activity) to """{"productId":"coin_120"}""",
        )
        // Runs every command in turn and pulls the digits after "resultCode": from each result,
        // giving null for a result that has none.
        fun codes() = commands.map { (command, request) ->
            Regex("\"resultCode\":(\\d+)").find(runBlocking { command.executeWithWorker(request) }.result)?.groupValues?.get(1)
        }

        StorePurchaser.create(activity)
        assertEquals(List(4) { "106" }, codes())

        // This device has no store app, so billing is unavailable (3).
        var error = ""
        // The failure callback keeps only its message argument, which already begins with the code
        // and a colon.
        StorePurchaser.instance.initializePurchaseSupport("YOUR_GOOGLE_PLAY_LICENSE_KEY", {}, { _, message -> error = message })
        assertEquals("3:The store app is not installed.", error)
        assertEquals(List(4) { "114" }, codes())
    }
}
