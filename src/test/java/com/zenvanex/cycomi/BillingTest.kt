/*
 * Tests the billing commands through the page bridge and checks the purchase signature verifier
 * directly. Each test starts the app first; tearDown clears HeldPurchases so a purchase held by
 * one test cannot appear in the next, then closes the harness. Every bridge answer is a callback
 * script, which answer() unwraps into the JSON object the page would get: either the data of a
 * success or the resultCode and message of a failure.
 */
package com.zenvanex.cycomi

import android.util.Base64
import com.android.billingclient.api.HeldPurchases
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Currency
import jp.co.zenvanex.iabplugin.Security
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingTest {
    private val app = AppHarness()

    @Before
    fun start() {
        app.start()
    }

    @After
    fun tearDown() {
        // Cleared before closing so the held purchase from the signature test is gone for later
        // tests.
        HeldPurchases.clear()
        app.close()
    }

    /** The data, or the failure, of the answer in a callback script. */
    private fun answer(script: String): JSONObject =
        JSONObject(JSONObject("{\"a\":" + script.substringAfter("(").substringBeforeLast(");") + "}").getString("a"))

    @Test
    fun productsComeFromTheStoreWithTheirPrices() {
        // answer() takes the text between the first ( and the final ); — a quoted, escaped JSON
        // string — parses it as the value of key a to unescape it, then parses that string into
        // the answer object.
        val products = answer(app.post("GetProductDataFromStore", """{"productIds":["coin_120","coin_610"]}"""))
            .getJSONObject("data").getJSONArray("products")
        assertEquals(2, products.length())
        val first = products.getJSONObject(0)
        assertEquals("coin_120", first.getString("productId"))
        assertEquals("コイン120", first.getString("title"))
        // Prices are plain numbers in the currency's units: 120.0 for the 120-coin product in JPY.
        assertEquals(120.0, first.getDouble("price"), 0.0)
        assertEquals("JPY", first.getString("currencyCode"))
        // The symbol is compared with the JVM's own for JPY, which depends on the default locale,
        // so the check holds under any locale.
        assertEquals(Currency.getInstance("JPY").symbol, first.getString("currencySymbol"))
    }

    @Test
    fun aPurchaseEndsCancelledWithoutPayment() {
        val data = answer(app.post("StartPurchaseTransaction", """{"productId":"coin_120"}""")).getJSONObject("data")
        // A cancelled purchase is a successful answer with status cancelled and a null
        // transaction, not a failure.
        assertEquals("cancelled", data.getString("status"))
        assertTrue(data.isNull("transaction"))
    }

    @Test
    fun anUnknownProductCannotBeBought() {
        val failure = answer(app.post("StartPurchaseTransaction", """{"productId":"coin_999"}"""))
        // An unknown product id fails with result code 111 and this message.
        assertEquals(111, failure.getInt("resultCode"))
        assertEquals("Product is not found.", failure.getString("message"))
    }

    @Test
    fun withoutPurchasesThereIsNothingToFinish() {
        assertTrue(answer(app.post("GetUnfinishPurchaseTransaction", "{}")).getJSONObject("data").isNull("transaction"))
        // With nothing held, the unfinished transaction is null and finishing one fails with 107.
        assertEquals(107, answer(app.post("FinishPurchaseTransaction", """{"productId":"coin_120"}""")).getInt("resultCode"))
    }

    @Test
    fun aHeldPurchaseWhoseSignatureDoesNotVerifyIsRefused() {
        // The signature given is not a valid signature of this purchase JSON, so fetching the
        // unfinished transaction fails instead of returning it.
        HeldPurchases.hold(
            """{"orderId":"GPA.1","packageName":"com.zenvanex.cycomi","productId":"coin_120","purchaseTime":1,"purchaseState":0,"purchaseToken":"token-1","quantity":1,"acknowledged":false}""",
            "bm90IGEgc2lnbmF0dXJl"
        )
        val failure = answer(app.post("GetUnfinishPurchaseTransaction", "{}"))
        assertEquals(110, failure.getInt("resultCode"))
        // The failure message carries a numeric prefix before the colon.
        assertEquals("11040004:Signature is not Valid.", failure.getString("message"))
    }

    @Test
    fun securityVerifiesTheSignatureWithTheKey() {
        // A fresh 2048-bit RSA pair is generated so the test needs no shipped key; the public key
        // is passed as Base64 of its X.509 encoding.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val publicKey = Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP)
        val data = """{"productId":"coin_120"}"""
        // Signs the UTF-8 bytes of the data with SHA1withRSA, Base64-encoded without line breaks.
        val signature = Signature.getInstance("SHA1withRSA").run {
            initSign(keys.private)
            update(data.toByteArray())
            Base64.encodeToString(sign(), Base64.NO_WRAP)
        }
        assertTrue(Security.verifyPurchase(publicKey, data, signature))
        // A changed payload, an empty key and text that is not a key all give false instead of
        // throwing.
        assertFalse(Security.verifyPurchase(publicKey, data.replace("120", "610"), signature))
        assertFalse(Security.verifyPurchase("", data, signature))
        assertFalse(Security.verifyPurchase("not a key", data, signature))
    }
}
