/*
 * Tests the bridge's core commands — system dialogs, the splash, the store page and vibration —
 * then the inspectable toggle, the order setupSecret picks a secret in, and LocalDataAccessor's
 * typed storage. Each test starts the app first and closes it afterwards. Commands that answer at
 * once are checked with post; those that wait for the user go through send, whose answer is read
 * later from callbackScript once waitUntil sees it. Several commands refuse an incomplete request
 * with result code 102.
 */
package com.zenvanex.cycomi

import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.zenvanex.cycomi.features.core.LocalDataAccessor
import com.zenvanex.cycomi.features.core.LocalDataKeys
import com.zenvanex.cycomi.features.test.ToggleWebViewIsInspectableCommand
import com.zenvanex.cycomi.features.user.SetupSecretResult
import com.zenvanex.cycomi.features.user.UserSecretController
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoreCommandsTest {
    private val app = AppHarness()

    @Before
    fun start() {
        app.start()
    }

    @After
    fun tearDown() = app.close()

    @Test
    fun systemDialogAnswersTheButtonPressed() {
        // A title alone is refused with 102; the full request below adds the message and all three
        // buttons.
        assertTrue(app.post("OpenSystemDialog", """{"title":"T"}""").contains("""\"resultCode\":102"""))
        assertTrue(app.send("OpenSystemDialog", """{"title":"T","message":"M","positiveButtonText":"はい","negativeButtonText":"いいえ","neutralButtonText":"後で"}"""))
        app.waitUntil { app.texts().containsAll(listOf("T", "M", "はい", "いいえ", "後で")) }
        // Tapping the neutral button closes the dialog, answers selected neutral, and removes the
        // title from the screen.
        app.tap("後で")
        app.waitUntil { app.callbackScript() != null }
        assertEquals("""window.callback.OpenSystemDialog("{\"isSuccess\":true,\"data\":{\"selected\":\"neutral\"}}");""", app.callbackScript())
        assertFalse(app.texts().contains("T"))

        // A second dialog waits for the first, and each command answers its own button.
        app.send("OpenSystemDialog", """{"title":"A","message":"M","positiveButtonText":"OK"}""")
        app.waitUntil { app.texts().contains("A") }
        app.send("OpenSystemDialog", """{"title":"B","message":"N","positiveButtonText":"OK","negativeButtonText":"いいえ"}""")
        // idle lets the second request arrive while the first dialog is still open, so both are
        // pending when OK is tapped.
        app.idle()
        app.tap("OK")
        // Answering A with OK gives a positive callback and only then brings B on screen.
        app.waitUntil { app.callbackScript()?.contains("positive") == true && app.texts().contains("B") }
        // B answers separately, with negative from its own button.
        app.tap("いいえ")
        app.waitUntil { app.callbackScript()?.contains("negative") == true }
    }

    @Test
    fun splashShowsTheStatusUntilHidden() {
        // A status alone is refused with 102; the next request adds the progress values.
        assertTrue(app.post("SetSplashStatusText", """{"status":"x"}""").contains("""\"resultCode\":102"""))
        app.post("SetSplashStatusText", """{"status":"読み込み中","progressValue":1,"progressCount":3}""")
        app.idle()
        // The progress shows as a percentage of progressValue over progressCount: 1 of 3 gives
        // 33%.
        assertTrue(app.texts().toString(), app.texts().containsAll(listOf("Version: 8.080.00", "読み込み中", "33%")))
        app.post("HideSplashScreen", "{}")
        app.idle()
        // After hiding the splash no text at all is left on screen.
        assertEquals(emptyList<String>(), app.texts())
    }

    @Test
    fun storePageOpensInTheStoreApp() {
        assertTrue(app.post("OpenPlatformStorePage", """{"url":"market://details?id=com.zenvanex.cycomi"}""").contains("""\"isSuccess\":true"""))
        val intent = shadowOf(app.activity).nextStartedActivity
        // The intent is bound to the Play Store package and keeps the market URL as its data.
        assertEquals("com.android.vending", intent.`package`)
        assertEquals("market://details?id=com.zenvanex.cycomi", intent.dataString)
    }

    @Test
    fun vibrationTakesAKnownStyle() {
        // An unknown style is refused with 102, and a known one succeeds.
        assertTrue(app.post("RequestVibration", """{"style":"loud"}""").contains("""\"resultCode\":102"""))
        assertTrue(app.post("RequestVibration", """{"style":"success"}""").contains("""\"isSuccess\":true"""))
        val vibrator: Vibrator = app.activity.getSystemService(VibratorManager::class.java).defaultVibrator
        // The success style plays the predefined click effect.
        assertEquals(VibrationEffect.EFFECT_CLICK, shadowOf(vibrator).effectId)
    }

    @Test
    fun toggleInspectableFlipsTheStoredFlag() = runBlocking {
        // Deleting the flag first makes the run start from unset, from which the first toggle
        // reports false and the second true, and that last value is the one stored.
        LocalDataAccessor.instance.delete(LocalDataKeys.webViewIsInspectable)
        val command = ToggleWebViewIsInspectableCommand(app.activity)
        assertTrue(command.executeWithWorker("{}").result.contains("\"isInspectable\":false"))
        assertTrue(command.executeWithWorker("{}").result.contains("\"isInspectable\":true"))
        assertEquals(true, LocalDataAccessor.instance.get(LocalDataKeys.webViewIsInspectable))
    }

    @Test
    fun setupSecretTakesTheStoredThenTheArchivedSecretElseATemporaryOne() {
        val data = LocalDataAccessor.instance
        val secrets = UserSecretController.instance
        data.put(LocalDataKeys.secret, "stored")
        // A stored secret is used as it is and is not temporary.
        assertEquals(SetupSecretResult.SUCCESS, secrets.setupSecret())
        assertEquals("stored" to false, secrets.secret to secrets.isTemporarySecret)

        data.delete(LocalDataKeys.secret)
        data.put(LocalDataKeys.archivedSecret, "archived")
        // With only an archived secret, that one is used and also copied under the secret key.
        assertEquals(SetupSecretResult.SUCCESS, secrets.setupSecret())
        assertEquals("archived" to false, secrets.secret to secrets.isTemporarySecret)
        assertEquals("archived", data.get(LocalDataKeys.secret))

        data.delete(LocalDataKeys.secret)
        data.delete(LocalDataKeys.archivedSecret)
        // With neither, setup still succeeds with a temporary secret that is not stored yet.
        assertEquals(SetupSecretResult.SUCCESS, secrets.setupSecret())
        assertTrue(secrets.isTemporarySecret)
        assertNull(data.get(LocalDataKeys.secret))
        // commitSecret writes the temporary secret, after which the stored value equals it.
        assertTrue(secrets.commitSecret())
        assertEquals(secrets.secret, data.get(LocalDataKeys.secret))
    }

    @Test
    fun localDataKeepsStringsIntsAndBooleans() {
        val data = LocalDataAccessor.instance
        // A key carries a name and a Java class; String, Int and Boolean values are kept.
        val number = LocalDataKeys.Key("number", Int::class.java)
        assertTrue(data.put(LocalDataKeys.userId, "u") && data.put(number, 7) && data.put(LocalDataKeys.webViewIsInspectable, false))
        assertEquals("u", data.get(LocalDataKeys.userId))
        assertEquals(7, data.get(number))
        assertEquals(false, data.get(LocalDataKeys.webViewIsInspectable))
        assertTrue(data.delete(number))
        assertNull(data.get(number))
        // A Long key is refused by put and reads back null.
        val unsupported = LocalDataKeys.Key("long", Long::class.java)
        assertFalse(data.put(unsupported, 1L))
        assertNull(data.get(unsupported))
    }
}
