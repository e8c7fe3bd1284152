/*
 * Tests push and local notifications: device registration once the secret is finalised, session
 * and unregister requests recorded by app.omotenashi, a remote push shown by
 * PushRemoteListenerService, the permission status and request, and scheduled local notifications
 * with their alarms. The notification manager shadow is taken once from the application context
 * and serves every test, both to read posted notifications and to switch notifications on or off.
 * setRequested writes the permission-asked flag straight into local data. Before delivering a
 * push, the tests move the app to the background with toBackground.
 */
package com.zenvanex.cycomi

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.zenvanex.cycomi.features.core.LocalDataAccessor
import com.zenvanex.cycomi.features.core.LocalDataKeys
import com.zenvanex.cycomi.features.core.notification.NotificationRegister
import com.zenvanex.cycomi.features.core.notification.NotificationStatus
import com.zenvanex.cycomi.features.user.UserSecretController
import java.util.Calendar
import jp.zenvanex.omotenashi.InitConfig
import jp.zenvanex.omotenashi.plain.OmotenashiBase
import jp.zenvanex.omotenashi.plain.OmotenashiPush
import jp.zenvanex.omotenashi.push.LocalNotificationPriority
import jp.zenvanex.omotenashi.push.NotificationResetReceiver
import jp.zenvanex.omotenashi.push.PushLocalNotificationReceiver
import jp.zenvanex.omotenashi.push.PushRemoteListenerService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = AppHarness()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Shadow of the application's notification manager, used to read posted notifications and to
     * set whether notifications are enabled.
     */
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

    @After
    fun tearDown() = app.close()

    /**
     * Creates the accessor first so the flag can be written even before app.start(); false deletes
     * the flag instead of storing false.
     */
    private fun setRequested(requested: Boolean) {
        LocalDataAccessor.create(context)
        if (requested) LocalDataAccessor.instance.put(LocalDataKeys.isRequestedNotificationAuthorization, true)
        else LocalDataAccessor.instance.delete(LocalDataKeys.isRequestedNotificationAuthorization)
    }

    @Test
    fun aFinalisedSecretRegistersTheDeviceThenSessionsAndUnregisterReachTheServer() {
        app.start()
        // The first finalise commits the secret to local data.
        assertTrue(app.post("FinalizeTemporarySecret", "{}").contains("""\"isSuccess\":true"""))
        val secret = UserSecretController.instance.secret
        assertEquals(secret, LocalDataAccessor.instance.get(LocalDataKeys.secret))
        // A second finalise fails with 107.
        assertTrue(app.post("FinalizeTemporarySecret", "{}").contains("""\"resultCode\":107"""))
        // Registration happens asynchronously, and the server knows the device by its secret.
        app.waitUntil { app.omotenashi.devices[secret].orEmpty().any { it.path == "v1/MeasurementEvent" } }

        app.post("SaveUserId", """{"userId":"u1","contactId":"c1"}""")
        // Saving the user id sends a v2/session request whose headers carry both the user id and
        // the secret as device id.
        app.waitUntil { app.omotenashi.all().any { it.path == "v2/session" && it.headers["User-id"] == "u1" && it.headers["Device-id"] == secret } }

        var unregistered: Boolean? = null
        // unregister reports through a callback; the variable stays null until it runs, then it
        // must be true and the server must have received v1/Unregister.
        NotificationRegister.instance.unregister { unregistered = it }
        app.waitUntil { unregistered != null }
        assertEquals(true, unregistered)
        assertTrue(app.omotenashi.devices.getValue(secret).any { it.path == "v1/Unregister" })
    }

    @Test
    fun withoutAnAppIdTheSdkIsUninitialisedAndSendsNoSession() {
        app.start()
        // Re-initialising with a config built without an app id leaves the SDK unable to send, so
        // the session for u2 never reaches the server.
        OmotenashiBase.initializeApiConfig(context, InitConfig.Builder(context).build())
        OmotenashiBase.sendSession("u2", "p")
        app.idle()
        assertFalse(app.omotenashi.all().any { it.headers["User-id"] == "u2" })
    }

    @Test
    fun aRemotePushIsShownAndOpensItsUrl() {
        app.start()
        app.toBackground()
        val service = Robolectric.buildService(PushRemoteListenerService::class.java).create().get()
        // The message and extra values are themselves JSON strings, because the data map holds
        // only strings.
        service.onMessageReceived(RemoteMessage(mapOf(
            "message" to """{"id":"m1","notification_id":"41","message":"新しいエピソード","title":"サイコミ"}""",
            "extra" to """{"url":"cycomics://episode/9"}""",
        ), RemoteMessage.PRIORITY_HIGH))
        app.idle()
        val shown = notifications.allNotifications.single()
        // The push is posted on the app's own notification channel, with the message text as its
        // body.
        assertEquals("cycomi_notification", shown.channelId)
        assertEquals("新しいエピソード", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val intent = shadowOf(shown.contentIntent).savedIntent
        // The URL is read from the url field of the extra in the notification's intent.
        assertEquals("cycomics://episode/9", NotificationRegister.instance.getRemoteNotificationUrl(intent))
        // An intent whose extra holds an empty extra object gives no URL.
        assertNull(NotificationRegister.instance.getRemoteNotificationUrl(Intent(intent).putExtra("extra",
            """{"message":{"id":"m2","notification_id":"42","message":"x"},"extra":{}}""")))

        // Tapping it brings the app back with the link.
        app.controller.newIntent(intent).start().resume()
        // The pushed link reloads the page with redirect=episode/9.
        app.waitUntil { app.loadedUrl()?.endsWith("?redirect=episode/9") == true }
    }

    @Test
    fun permissionStatusTellsUndeterminedDeniedAndPermitted() {
        app.start()
        // Disabled and never asked gives Undetermined, disabled after asking gives Denied, and
        // enabled gives Permitted.
        notifications.setNotificationsEnabled(false)
        setRequested(false)
        assertEquals(NotificationStatus.Undetermined, NotificationRegister.instance.getNotificationAuthorizationStatus())
        setRequested(true)
        assertEquals(NotificationStatus.Denied, NotificationRegister.instance.getNotificationAuthorizationStatus())
        notifications.setNotificationsEnabled(true)
        assertEquals(NotificationStatus.Permitted, NotificationRegister.instance.getNotificationAuthorizationStatus())
    }

    @Test
    fun thePermissionRequestAnswersOnceTheUserHasChosen() {
        // Set before start so the app begins with notifications off and the permission never
        // asked.
        notifications.setNotificationsEnabled(false)
        setRequested(false)
        app.start()
        assertTrue(app.send("RequestNotificationPermission", "{}"))
        app.waitUntil { shadowOf(app.activity).lastRequestedPermission != null }
        // The request is for the POST_NOTIFICATIONS runtime permission.
        assertEquals(listOf(android.Manifest.permission.POST_NOTIFICATIONS), shadowOf(app.activity).lastRequestedPermission.requestedPermissions.toList())
        // The user allows it; the app learns of it when it comes back.
        notifications.setNotificationsEnabled(true)
        // The answer only comes when the app resumes: pause then resume brings it back, and the
        // callback then reports isPermitted true.
        app.controller.pause().resume()
        app.waitUntil { app.callbackScript() != null }
        assertTrue(app.callbackScript()!!, app.callbackScript()!!.contains("""\"isPermitted\":true"""))
        // Once permitted, a second request fails with 107.
        assertTrue(app.post("RequestNotificationPermission", "{}").contains("""\"resultCode\":107"""))

        assertTrue(app.post("OpenNotificationSettings", "{}").contains("""\"isSuccess\":true"""))
        val settings = shadowOf(app.activity).nextStartedActivity
        // Opening settings goes to this app's notification settings page, with the package passed
        // in EXTRA_APP_PACKAGE.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals("com.zenvanex.cycomi", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE))
    }

    @Test
    fun aScheduledLocalNotificationIsShownWhenDueAndACancelledOneIsNot() {
        app.start()
        app.toBackground()
        // Both notifications fall due one minute from now, each scheduled under its own label.
        val inAMinute = Calendar.getInstance().apply { add(Calendar.MINUTE, 1) }
        for (label in listOf("daily", "weekly")) {
            OmotenashiPush.scheduleLocalNotification(context, "サイコミ", "$label のお知らせ", inAMinute, label,
                LocalNotificationPriority.PRIORITY_NORMAL, if (label == "daily") 7 else 8, null, null)
        }
        // Cancelling by label leaves one alarm, and a second cancel of the same label returns
        // false.
        assertTrue(OmotenashiPush.cancelLocalNotification(context, "weekly"))
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        assertEquals(1, shadowOf(alarmManager).scheduledAlarms.size)
        assertFalse(OmotenashiPush.cancelLocalNotification(context, "weekly"))

        // A reboot drops the alarms; the boot broadcast sets the remaining one again.
        alarmManager.cancel(shadowOf(alarmManager).scheduledAlarms[0].operation)
        NotificationResetReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        val alarms = shadowOf(alarmManager).scheduledAlarms
        assertEquals(1, alarms.size)
        // Compared in whole seconds, so the rescheduled alarm keeps the original trigger time.
        assertEquals(inAMinute.timeInMillis / 1000, alarms[0].triggerAtTime / 1000)

        // An app update drops them too; the package broadcast names the app in its data.
        alarmManager.cancel(alarms[0].operation)
        // The package URI names this app, and EXTRA_UID carries its uid.
        NotificationResetReceiver().onReceive(context, Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.zenvanex.cycomi"))
            .putExtra(Intent.EXTRA_UID, context.applicationInfo.uid))
        assertEquals(1, shadowOf(alarmManager).scheduledAlarms.size)

        // The alarm fires.
        PushLocalNotificationReceiver().onReceive(context, shadowOf(alarms[0].operation).savedIntent)
        assertEquals(listOf("daily のお知らせ"), notifications.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() })
    }
}
