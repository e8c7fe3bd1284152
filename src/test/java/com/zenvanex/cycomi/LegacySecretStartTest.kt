/*
 * Checks that a secret kept in an older storage format is taken over when the app starts. Before
 * start(), the test writes a catalystLocalStorage table into the RKStorage database with a data
 * row whose JSON holds the secret. It then expects that secret in local data, a cookie marking it
 * non-temporary, and a v1/MeasurementEvent request for that secret carrying a value that starts
 * with fcm-.
 */
package com.zenvanex.cycomi

import android.database.sqlite.SQLiteDatabase
import android.webkit.CookieManager
import androidx.test.core.app.ApplicationProvider
import com.zenvanex.cycomi.features.core.LocalDataAccessor
import com.zenvanex.cycomi.features.core.LocalDataKeys
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LegacySecretStartTest {
    private val app = AppHarness()

    @After
    fun tearDown() = app.close()

    @Test
    fun theLegacySecretIsMigratedAndRegisteredWithThePushServer() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The databases directory may not exist yet in a fresh test environment, so its parent
        // folders are made before the file is opened.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("RKStorage").apply { parentFile!!.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE catalystLocalStorage (key TEXT PRIMARY KEY, value TEXT)")
            it.execSQL("INSERT INTO catalystLocalStorage VALUES (?, ?)", arrayOf("data", """{"secret":"legacy-secret-1"}"""))
        }

        app.start()
        assertEquals("legacy-secret-1", LocalDataAccessor.instance.get(LocalDataKeys.secret))
        // A taken-over secret counts as committed, so the cookie says isTemporarySecret=false.
        assertTrue(CookieManager.getInstance().getCookie(app.front.url()).contains("isTemporarySecret=false"))

        // The conversion makes the device known by its secret; the token registration follows.
        app.waitUntil { app.omotenashi.devices["legacy-secret-1"].orEmpty().any { it.path == "v1/MeasurementEvent" } }
        val registration = app.omotenashi.devices.getValue("legacy-secret-1").first { it.path == "v1/MeasurementEvent" }
        assertTrue(registration.toString(), registration.form.values.any { it.startsWith("fcm-") })
    }
}
