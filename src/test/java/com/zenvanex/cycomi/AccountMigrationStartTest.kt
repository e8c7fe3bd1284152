/*
 * Launches the app with an old storage database that exists but is empty, on a device with 800 MB
 * free. The app reports that the account could not be taken over and opens a contact page carrying
 * an error code and a startup id. After the user confirms a new account, it warns of low disk
 * space and then loads the front.
 */
package com.zenvanex.cycomi

import android.app.usage.StorageStatsManager
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.storage.StorageManager
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountMigrationStartTest {
    private val app = AppHarness()

    @After
    fun tearDown() = app.close()

    @Test
    fun unreadableLegacySecretAsksToStartAFreshAccountThenWarnsOfLowDisk() {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        // The old storage exists, but holds no secret.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("RKStorage").apply { parentFile!!.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE catalystLocalStorage (key TEXT PRIMARY KEY, value TEXT)")
        }
        // 800 MiB free out of 64 GiB total (64 shl 30 bytes); the warning is expected to show this
        // as 800 MB.
        shadowOf(context.getSystemService(StorageStatsManager::class.java))
            .setStorageDeviceFreeAndTotalBytes(StorageManager.UUID_DEFAULT, 800L * 1024 * 1024, 64L shl 30)

        app.launch()
        app.waitUntil { app.texts().contains("アカウントを引き継げませんでした") }
        app.tap("お問い合わせ")
        val contact = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, contact.action)
        // The contact url must be the front url plus /contact, with errorCode 02-002 and a
        // startupId beginning with S-.
        assertTrue(contact.dataString, contact.dataString!!.startsWith(app.front.url() + "/contact?errorCode=02-002&startupId=S-"))

        app.waitUntil { app.texts().contains("新規作成") }
        app.tap("新規作成")
        app.waitUntil { app.texts().contains("新規アカウントデータを作成します\nよろしいですか？") }
        app.tap("OK")
        app.waitUntil { app.texts().contains("端末の空き容量が不足しています") }
        assertTrue(app.texts().toString(), app.texts().any { it.contains("現在の空き容量は、800 MBです。") })
        app.tap("OK")
        app.waitUntil { app.loadedUrl() != null }
    }
}
