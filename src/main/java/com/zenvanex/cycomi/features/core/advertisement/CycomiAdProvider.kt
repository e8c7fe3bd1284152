/*
 * Wraps the AppLovin MAX SDK as a singleton that loads and shows rewarded video ads through a
 * RewardedViewController. create must run first, because initialize, setUserId and
 * openMediationDebugger all read the lateinit appContext. initialize starts the SDK and creates
 * the rewarded ad. The SDK callback then sets isInitialized on the main thread and runs any load
 * that was queued before it. loadAdVideo loads at once after that, or parks the load in
 * initializeOnSuccess until the callback fires.
 */
package com.zenvanex.cycomi.features.core.advertisement

import android.app.Activity
import android.content.Context
import com.applovin.sdk.AppLovinMediationProvider
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.zenvanex.cycomi.features.core.AppInfo
import com.zenvanex.cycomi.features.core.ClientLogger
import com.zenvanex.cycomi.features.core.Target
import com.zenvanex.cycomi.features.core.utils.EncodableDictionary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CycomiAdProvider {
    private var rewardController = RewardedViewController()
    /**
     * loadAdVideo checks this flag on the main thread to choose between loading now and deferring.
     */
    var isInitialized: Boolean = false
    /**
     * Holds at most one deferred load, so a second early loadAdVideo replaces the first.
     */
    private var initializeOnSuccess: (() -> Unit)? = null

    companion object {
        @get:JvmName("instanceValue")
        lateinit var instance: CycomiAdProvider
            private set
        private lateinit var appContext: Context
        fun getInstance(): CycomiAdProvider {
            return instance
        }

        fun create(context: Context) {
            // Later calls return early, so the first context passed is kept.
            if (::instance.isInitialized) {
                return
            }
            instance = CycomiAdProvider()
            appContext = context
        }
    }

    fun initialize() {
        val initConfig = AppLovinSdkInitializationConfiguration.builder("YOUR_APPLOVIN_SDK_KEY")
            .setMediationProvider(AppLovinMediationProvider.MAX).build()
        // Muting is applied before initialize is called.
        AppLovinSdk.getInstance(appContext).settings.isMuted = true
        AppLovinSdk.getInstance(appContext).initialize(initConfig) { appLovinSdkConfiguration: AppLovinSdkConfiguration? ->
            ClientLogger.callbackCalled(
                Target.MAX, "AppLovinSdk.getInstance().initialize()"
            )

            // Switches to Main so the flag and the queued load change on the same thread
            // loadAdVideo uses.
            CoroutineScope(Dispatchers.Main).launch {
                isInitialized = true
                initializeOnSuccess?.invoke()
                // Cleared after running so the deferred load happens only once.
                initializeOnSuccess = null
            }
        }
        ClientLogger.apiCalled(
            Target.MAX, "AppLovinSdk.getInstance().initialize()", EncodableDictionary().add("var1", ClientLogger.MASK)
        )
        // Created right after initialize is requested; loading still waits for isInitialized.
        rewardController.createRewardedAd(
            AppInfo.appLovinAdUnitId
        )
    }

    /**
     * 広告をインスタンスに紐付けロードします
     */
    fun loadAdVideo(
        onSuccess: () -> Unit, onError: (String) -> Unit
    ) {
        CoroutineScope(Dispatchers.Main).launch {
            if (isInitialized) {
                rewardController.loadRewardedAd({
                    onSuccess()
                }, { error: String ->
                    onError(error)
                })
            } else {
                // Before initialization, the load is stored for the initialize callback to run.
                initializeOnSuccess = {
                    rewardController.loadRewardedAd({
                        onSuccess()
                    }, { error: String ->
                        onError(error)
                    })
                }
            }
        }
    }

    /**
     * 動画再生画面を再生する
     * @param onSuccess 報酬表示完了時
     * @param onCancel キャンセル時
     * @param onError エラー時
     */
    fun showAdVideo(
        activity: Activity,
        placement: String,
        onSuccess: (Boolean, RewardedAdInfo) -> Unit,
        onCancel: () -> Unit,
        onError: (String) -> Unit,
    ) {
        // A finishing or destroyed activity returns without invoking any callback.
        if (!activity.isFinishing && !activity.isDestroyed) {
            rewardController.showRewardedAd(activity,
                placement,
                { status: Boolean, info: RewardedAdInfo -> onSuccess(status, info) },
                { onCancel() },
                { error: String -> onError(error) })
        }
    }

    /**
     * user id設定
     */
    internal fun setUserId(userId: String) {
        // Needs create to have run first, since appContext is lateinit.
        AppLovinSdk.getInstance(appContext).settings.setUserIdentifier(userId)
    }

    /**
     * MAX debugger
     */
    fun openMediationDebugger() {
        AppLovinSdk.getInstance(appContext).showMediationDebugger()
        ClientLogger.apiCalled(Target.MAX, "AppLovinSdk.getInstance().showMediationDebugger()")
    }
}
