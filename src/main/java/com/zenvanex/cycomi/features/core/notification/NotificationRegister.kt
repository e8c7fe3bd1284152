/*
 * Wraps the push SDK's base and push modules for the app: setup, session and conversion reporting,
 * the permission request, reading tapped notifications, and unregistering. A single instance lives
 * in the companion; create must run before any member that reads appContext, because it is
 * lateinit and throws until assigned. setUserId and setSecret fill shared state and trigger sends
 * once the needed values exist. requestAuthorizationSetting parks a deferred value that only
 * callBackIsPermitted completes. Permission status combines the SDK's answer, the API level, a
 * stored "already asked" flag and the channel's importance.
 */
package com.zenvanex.cycomi.features.core.notification

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import com.zenvanex.cycomi.R
import com.zenvanex.cycomi.features.core.AppInfo
import com.zenvanex.cycomi.features.core.ClientLogger
import com.zenvanex.cycomi.features.core.LocalDataAccessor
import com.zenvanex.cycomi.features.core.LocalDataKeys
import com.zenvanex.cycomi.features.core.Target
import com.zenvanex.cycomi.features.core.utils.EncodableDictionary
import jp.zenvanex.omotenashi.InitConfig
import jp.zenvanex.omotenashi.NotificationConfig
import jp.zenvanex.omotenashi.core.UnregisterApiListener
import jp.zenvanex.omotenashi.plain.OmotenashiBase
import jp.zenvanex.omotenashi.plain.OmotenashiPush
import kotlinx.coroutines.CompletableDeferred

@Suppress("SameParameterValue")
class NotificationRegister {

    companion object {
        /**
         * Renaming the JVM getter avoids a signature clash between the property's generated
         * getInstance() and the explicit getInstance() below.
         */
        @get:JvmName("instanceValue")
        lateinit var instance: NotificationRegister
            private set
        fun getInstance() = instance

        private lateinit var appContext: Context
        /**
         * The instance is built only on the first call, but appContext is replaced on every call.
         */
        fun create(applicationContext: Context): NotificationRegister {
            if (!this::instance.isInitialized) {
                instance = NotificationRegister()
            }
            appContext = applicationContext
            return getInstance()
        }
    }

    /**
     * Both stay null until set; a session is sent only once both are present, whichever setter
     * runs second.
     */
    private var userId: String? = null
    private var secret: String? = null

    private var requestAuthorizationDeferred: CompletableDeferred<Boolean>? = null

    fun setUserId(userIdParam: String) {
        this.userId = userIdParam
        if (secret != null) {
            sendSession()
        }
    }

    fun setSecret(secretParam: String) {
        this.secret = secretParam
        if (userId != null) {
            sendSession()
        }
        // Runs on every setSecret, whether or not userId is known yet.
        sendConversion()
    }

    /**
     * The base module is initialized before the push module, which gets a delegate that forwards
     * registration tokens.
     */
    fun initialize() {
        val appId = AppInfo.pushAppId
        val isSandbox = AppInfo.pushIsSandbox
        val initConfig = InitConfig.Builder(appContext).setAppId(appId).setSandbox(isSandbox).build()

        // The same string resource is read in isChannnelNotificationEnabled, so configuration and
        // status checks refer to one channel.
        val channelId = appContext.getString(R.string.notification_channel_id)
        val notificationConfig = NotificationConfig.Builder(appContext)
            .setImportance(NotificationConfig.Builder.NotificationImportance.HIGH)
            .setNotificationChannelId(channelId)
            .build()

        OmotenashiBase.initialize(appContext, initConfig, notificationConfig)
        ClientLogger.apiCalled(
            target = Target.OMOTENASHI,
            apiName = "OmotenashiBase.initialize()",
            parameters = EncodableDictionary()
                .add("initConfig", "$initConfig")
                .add("notificationConfig", "$notificationConfig")
        )

        OmotenashiPush.initialize(appContext, null, CycomiNotificationDelegate(appContext))
        ClientLogger.apiCalled(
            target = Target.OMOTENASHI,
            apiName = "OmotenashiPush.initialize()",
            parameters = EncodableDictionary().add("options", "null")
        )
    }

    /**
     * OSの標準ダイアログで通知許可状態のリクエストを行う.
     * 通知許可・拒否の結果が返ってくるまで待ち、ユーザーのアクションが完了したら操作結果を返す.
     *
     * @param activity リクエストに使用するActivity
     */
    suspend fun requestAuthorizationSetting(activity: Activity): Boolean {
        val deferred = CompletableDeferred<Boolean>()
        // Stored so callBackIsPermitted can resume this coroutine once the user has answered the
        // dialog.
        requestAuthorizationDeferred = deferred
        OmotenashiPush.requestPermission(activity)
        ClientLogger.apiCalled(
            target = Target.OMOTENASHI,
            apiName = "OmotenashiPush.requestPermission()"
        )

        // Recorded so that getNotificationAuthorizationStatus can tell "never asked" from "denied"
        // on Android 13 and later.
        LocalDataAccessor.getInstance().put(LocalDataKeys.isRequestedNotificationAuthorization, true)

        // Suspends until callBackIsPermitted completes the deferred with the permission result.
        return deferred.await()
    }

    fun processIntent(intent: Intent) {
        OmotenashiPush.processIntent(appContext, intent)
        ClientLogger.apiCalled(
            target = Target.OMOTENASHI,
            apiName = "OmotenashiPush.processIntent()",
            parameters = EncodableDictionary().add("intent", "$intent")
        )
    }

    // sendSessionでユーザーIDと端末IDを送信する。
    fun sendSession() {
        // If called directly, either value may still be null; the log then shows an empty string.
        OmotenashiBase.sendSession(userId, secret)
        ClientLogger.apiCalled(
            target = Target.OMOTENASHI,
            apiName = "OmotenashiBase.sendSession()",
            parameters = EncodableDictionary().add("userId", userId ?: "")
                .add("deviceId", secret ?: "")
        )
    }

    // sendConversionで端末IDとコンバージョン地域を送信する。
    private fun sendConversion() {
        val secret = this.secret
        if (secret != null) {
            // The country code is fixed to "JP", and the secret is logged under the key
            // appViewerId.
            OmotenashiBase.sendConversion(secret, "JP")
            ClientLogger.apiCalled(
                target = Target.OMOTENASHI,
                apiName = "OmotenashiBase.sendConversion()",
                parameters = EncodableDictionary().add("appViewerId", secret)
                    .add("countryCode", "JP")
            )
        }
    }

    fun getNotificationAuthorizationStatus(): NotificationStatus {
        val isNotificationAuthorized = OmotenashiPush.isNotificationAuthorized(appContext)
        ClientLogger.apiCalled(
            target = Target.OMOTENASHI,
            apiName = "OmotenashiPush.isNotificationAuthorized()",
            parameters = EncodableDictionary().add("isNotificationAuthorized", isNotificationAuthorized)
        )

        // Example on API 33+: on a fresh install the SDK reports false and the flag is absent, so
        // the result is Undetermined. After a denied request the flag is true, so the result is
        // Denied. Below API 33 the result is never Undetermined.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !isNotificationAuthorized && !isRequestedNotificationPermission()) {
            return NotificationStatus.Undetermined
        }
        val isChannelNotificationEnabled = isChannnelNotificationEnabled()
        // Permitted needs both app-level authorization and a channel whose importance is not NONE.
        // Either check failing gives Denied.
        return if (isNotificationAuthorized && isChannelNotificationEnabled) {
            NotificationStatus.Permitted
        } else {
            NotificationStatus.Denied
        }
    }

    fun getRemoteNotificationUrl(intent: Intent): String? {
        val data = OmotenashiPush.getRemoteNotificationData(intent)
        ClientLogger.apiCalled(
            target = Target.OMOTENASHI,
            apiName = "OmotenashiPush.getRemoteNotificationData()",
            parameters = EncodableDictionary()
                .add("intent", "$intent")
                .add("data", "$data")
        )
        // Returns null when the data, its extra or the url value is missing, and also when the url
        // is empty.
        return data?.extra?.optString("url")?.ifEmpty { null }
    }

    fun openNotificationSettings(activity: Activity) {
        val intent = Intent().apply {
            action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            // The settings screen is started as a new task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra(Settings.EXTRA_APP_PACKAGE, appContext.packageName)
        }
        activity.startActivity(intent)
    }

    /**
     * Returns false and leaves any pending request alone while the status is still Undetermined or
     * no request is waiting. Otherwise it resolves the awaiting caller and clears the field, so a
     * repeat call returns false.
     */
    fun callBackIsPermitted(): Boolean {
        if (
            getNotificationAuthorizationStatus() == NotificationStatus.Undetermined ||
            requestAuthorizationDeferred == null
        ) {
            return false
        }

        val isPermitted = getNotificationAuthorizationStatus() == NotificationStatus.Permitted
        requestAuthorizationDeferred?.complete(isPermitted)
        requestAuthorizationDeferred = null
        return true
    }

    // Omotenashiの配信停止API
    fun unregister(callback: (Boolean) -> Unit) {
        OmotenashiBase.unregister(false, object : UnregisterApiListener {
            override fun onUnregistered(result: Boolean) {
                // The SDK's result is passed to the caller unchanged.
                callback(result)
            }
        })
    }

    private fun isChannnelNotificationEnabled(): Boolean {
        val notificationManager: NotificationManager =
            appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = appContext.getString(R.string.notification_channel_id)
        // IMPORTANCE_NONE is the value a channel has when the user has blocked it in system
        // settings.
        return notificationManager.getNotificationChannel(channelId).importance != NotificationManager.IMPORTANCE_NONE
    }

    /**
     * OSの標準通知リクエストを実施したかどうかを返す
     *
     * @return 通知のリクエストを実施した場合はtrue/未リクエストの場合はfalse
     */
    private fun isRequestedNotificationPermission(): Boolean {
        // Compared with true so that a missing or non-Boolean stored value counts as not yet
        // requested.
        return (LocalDataAccessor.getInstance().get(LocalDataKeys.isRequestedNotificationAuthorization) == true)
    }

}
