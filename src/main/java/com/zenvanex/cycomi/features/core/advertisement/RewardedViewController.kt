/*
 * Wraps one AppLovin MAX rewarded ad and turns its listener callbacks into lambdas supplied by the
 * caller. createRewardedAd must run first, because the load and show methods read the lateinit ad.
 * Each load or show call stores its lambdas in fields that the later MAX callbacks invoke, so a
 * newer call replaces the older lambdas. onUserRewarded sets a flag that onAdHidden reports
 * together with the ad's details.
 */
package com.zenvanex.cycomi.features.core.advertisement

import android.app.Activity
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.zenvanex.cycomi.features.core.ClientLogger
import com.zenvanex.cycomi.features.core.Target
import com.zenvanex.cycomi.features.core.utils.EncodableDictionary

class RewardedViewController : Activity(), MaxRewardedAdListener {
    /**
     * Assigned only in createRewardedAd; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var rewardedAd: MaxRewardedAd

    /**
     * Defaults do nothing, so a MAX callback that arrives before any load or show call has no
     * effect.
     */
    private var loadedOnSuccess: () -> Unit = {}
    private var loadedOnError: (String) -> Unit = {}

    private var showedOnSuccess: (Boolean, RewardedAdInfo) -> Unit = { _, _ -> }
    private var showedOnCancel: () -> Unit = {}
    private var showedOnError: (String) -> Unit = {}
    /**
     * Set by onUserRewarded and passed on when the ad is hidden; it is cleared only when a real
     * load starts.
     */
    private var isRewarded: Boolean = false

    fun createRewardedAd(adUnitId: String) {
        this.rewardedAd = MaxRewardedAd.getInstance(adUnitId)
        this.rewardedAd.setListener(this)
    }

    fun loadRewardedAd(onSuccess: () -> Unit, onError: (String) -> Unit) {
        loadedOnSuccess = onSuccess
        loadedOnError = onError

        // An ad that is already loaded reports success at once, without loading again and without
        // resetting isRewarded.
        if (rewardedAd.isReady) {
            this.loadedOnSuccess()
            return
        }

        // Clears a reward left over from an earlier show, so the next ad starts unrewarded.
        isRewarded = false

        rewardedAd.loadAd()
        ClientLogger.apiCalled(Target.MAX, "MaxRewardedAd.loadAd()")
    }

    fun showRewardedAd(
        activity: Activity,
        placement: String,
        onSuccess: (Boolean, RewardedAdInfo) -> Unit,
        onCancel: () -> Unit,
        onError: (String) -> Unit
    ) {
        this.showedOnSuccess = onSuccess
        this.showedOnCancel = onCancel
        this.showedOnError = onError

        // An ad that isn't ready is reported through onCancel, not onError; onError comes only
        // from a display failure.
        if (rewardedAd.isReady) {
            rewardedAd.showAd(placement, activity)
            ClientLogger.apiCalled(
                Target.MAX,
                "MaxRewardedAd.showAd()",
                EncodableDictionary().add("placement", placement)
            )
        } else {
            showedOnCancel()
        }
    }

    override fun onAdLoaded(maxAd: MaxAd) {
        ClientLogger.callbackCalled(
            Target.MAX,
            "MaxRewardedAd.loadAd()#onAdLoaded",
            EncodableDictionary().add("maxAd", maxAd.toString())
        )
        loadedOnSuccess()
    }

    override fun onAdLoadFailed(adUnitId: String, maxError: MaxError) {
        ClientLogger.callbackCalled(
            Target.MAX,
            "MaxRewardedAd.loadAd()#onAdLoadFailed",
            EncodableDictionary()
                .add("p0", adUnitId)
                .add("p1", maxError.toString())
        )
        loadedOnError(maxError.message)
    }

    override fun onUserRewarded(maxAd: MaxAd, maxReward: MaxReward) {
        ClientLogger.callbackCalled(
            Target.MAX,
            "MaxRewardedAd.showAd()#onUserRewarded",
            EncodableDictionary()
                .add("maxAd", maxAd.toString())
                .add("maxReward", maxReward.toString())
        )
        // Only records the reward; the caller learns of it when onAdHidden fires.
        isRewarded = true
    }

    override fun onAdHidden(maxAd: MaxAd) {
        ClientLogger.callbackCalled(
            Target.MAX,
            "MaxRewardedAd.showAd()#onAdHidden",
            EncodableDictionary().add("maxAd", maxAd.toString())
        )

        // Fires on close whether or not a reward was earned, so a user who closes early gets false
        // here.
        showedOnSuccess(
            isRewarded,
            RewardedAdInfo(
                adUnitId = maxAd.adUnitId,
                networkName = maxAd.networkName,
                networkPlacement = maxAd.networkPlacement,
                creativeId = maxAd.creativeId,
                dspName = maxAd.dspName,
                dspId = maxAd.dspId
            )
        )
    }

    override fun onAdDisplayFailed(maxAd: MaxAd, maxError: MaxError) {
        ClientLogger.callbackCalled(
            Target.MAX,
            "MaxRewardedAd.showAd()#onAdDisplayFailed",
            EncodableDictionary()
                .add("p0", maxAd.toString())
                .add("p1", maxError.toString())
        )
        // A display failure reaches onError but not onSuccess.
        showedOnError(maxError.message)
    }

    override fun onAdDisplayed(maxAd: MaxAd) {
        ClientLogger.callbackCalled(
            Target.MAX,
            "MaxRewardedAd.showAd()#onAdDisplayed",
            EncodableDictionary().add("maxAd", maxAd.toString())
        )
    }

    override fun onAdClicked(maxAd: MaxAd) {
        ClientLogger.callbackCalled(
            Target.MAX,
            "MaxRewardedAd.showAd()#onAdClicked",
            EncodableDictionary().add("maxAd", maxAd.toString())
        )
    }
}
