/*
 * Hosts the app's Compose root and routes launch intents into it. onCreate runs app
 * initialization, hands the intent to the notification register, sets up store purchasing, and
 * then passes a URL parameter plus a load counter to AppRootView. The parameter comes from a
 * notification URL or, failing that, the intent data. onNewIntent repeats the intent handling for
 * later deliveries, also sending any data URI to the Adjust controller. onResume sends a session
 * and retries a pending notification-permission check.
 */
package com.zenvanex.cycomi

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenvanex.cycomi.features.adjust.AdjustController
import com.zenvanex.cycomi.features.core.ClientLogger
import com.zenvanex.cycomi.features.core.notification.NotificationRegister
import com.zenvanex.cycomi.features.core.notification.NotificationStatus
import com.zenvanex.cycomi.features.core.purchase.StorePurchaser
import com.zenvanex.cycomi.features.core.utils.EncodableDictionary
import com.zenvanex.cycomi.features.core.utils.UrlHelper
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    companion object {
        /**
         *	Activity が管理するアプリの状態を保持するクラス
         */
        class SystemState {
            /**
             * Private mutable flow, so outside code can only read isStartupInterrupted and must
             * change it through the setter below.
             */
            private val _isStartupInterrupted = MutableStateFlow(false)
            val isStartupInterrupted: StateFlow<Boolean> = _isStartupInterrupted.asStateFlow()

            private val _isInitializationCompleted = MutableStateFlow(false)
            val isInitializationCompleted: StateFlow<Boolean> = _isInitializationCompleted.asStateFlow()

            suspend fun setIsStartupInterrupted(value: Boolean) {
                // The write is switched onto the main dispatcher. Immediate skips a re-dispatch
                // when the caller is already on the main thread.
                withContext(Dispatchers.Main.immediate) {
                    _isStartupInterrupted.value = value
                }
            }

            suspend fun setIsInitializationCompleted(value: Boolean) {
                withContext(Dispatchers.Main.immediate) {
                    _isInitializationCompleted.value = value
                }
            }
        }

        /**
         *	Activity が管理するアプリの状態のインスタンス
         *  AppRootViewに伝搬する
         */
        val systemState: SystemState = SystemState()
    }

    /**
     * One-shot check run on every resume. It stays installed until it returns true.
     */
    private var onResumeCallback: (() -> Boolean)? = null

    /**
     * Compose snapshot state, so an assignment in onNewIntent recomposes the setContent block that
     * reads it.
     */
    private var urlScheme: String by mutableStateOf("")
    /**
     * Bumped on each new intent that yields a parameter, for example 0 to 1. This means even an
     * identical URL changes an argument passed to AppRootView.
     */
    private var loadCount: Long by mutableLongStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the notification and purchase singletons below are used.
        ApplicationInitializer.initializeIfNeeded(applicationContext)

        // プッシュ通知の情報をセット
        NotificationRegister.getInstance().processIntent(intent)
        // The resume check is installed only while permission is still undetermined.
        if (NotificationRegister.getInstance().getNotificationAuthorizationStatus() == NotificationStatus.Undetermined) {
            // onResume のタイミングでプッシュ通知の許可状態を送信する
            onResumeCallback = {
                NotificationRegister.getInstance().callBackIsPermitted()
            }
        }

        StorePurchaser.create(this)
        StorePurchaser.getInstance().initializePurchaseSupport(
            "YOUR_GOOGLE_PLAY_LICENSE_KEY",
            {
            },
            {error, message ->
                ClientLogger.errorOccurred(
                    "initializePurchaseSupport error",
                    message,
                    EncodableDictionary()
                        .add("component", "MainActivity.onCreate")
                        .add("error", error.code))
            })

        // An empty string stands for "no parameter".
        urlScheme = extractDeepLinkOrNull(intent) ?: ""
        setContent {
            AppRootView(systemState, urlScheme, loadCount)
        }
    }

    @OptIn(DelicateCoroutinesApi::class)
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        NotificationRegister.getInstance().processIntent(intent)
        // Adjustにディープリンクの情報をセット
        intent.data?.let {
            // GlobalScope is not tied to this activity, so the send can outlive it.
            GlobalScope.launch {
                AdjustController.getInstance().sendProcess(it, applicationContext)
            }
        }
        // If no parameter is found, the function returns early and leaves urlScheme and loadCount
        // unchanged. Notification and Adjust handling above have already run by then.
        urlScheme = extractDeepLinkOrNull(intent) ?: return
        loadCount += 1
    }

    override fun onResume() {
        super.onResume()
        NotificationRegister.getInstance().sendSession()
        // A null callback yields null, not true, so nothing is cleared.
        if (onResumeCallback?.invoke() == true) {
            onResumeCallback = null
        }
    }

    private fun extractDeepLinkOrNull(intent: Intent): String? {
        val url =
            NotificationRegister.getInstance().getRemoteNotificationUrl(intent) ?: intent.dataString
        return url?.let {
            UrlHelper.getUrlParameterFromUrlScheme(it)
        }
    }
}
