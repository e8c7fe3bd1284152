// Stand-in for an AppLovin MAX rewarded ad (an ad service, not rebuilt here): loadAd makes one ad
// ready, showAd displays it, rewards the user, hides it and uses it up. Callbacks come on the main
// thread.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd {
    private static final String NETWORK_NAME = "StandInNetwork";
    private static final Map<String, MaxRewardedAd> INSTANCES = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private MaxRewardedAdListener listener;
    private boolean ready;
    private int loadCount;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId) {
        MaxRewardedAd ad = INSTANCES.get(adUnitId);
        if (ad == null) {
            ad = new MaxRewardedAd(adUnitId);
            INSTANCES.put(adUnitId, ad);
        }
        return ad;
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return ready;
    }

    public void loadAd() {
        main.post(() -> {
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                listener.onAdLoadFailed(adUnitId, new MaxError(-5001, "No ad unit id."));
                return;
            }
            loadCount++;
            ready = true;
            listener.onAdLoaded(currentAd(null));
        });
    }

    public void showAd(String placement, Activity activity) {
        main.post(() -> {
            if (!ready) {
                listener.onAdDisplayFailed(currentAd(placement), new MaxError(-23, "The ad is not ready."));
                return;
            }
            ready = false;
            MaxAd ad = currentAd(placement);
            listener.onAdDisplayed(ad);
            listener.onUserRewarded(ad, new MaxReward("coin", 1));
            listener.onAdHidden(ad);
        });
    }

    private MaxAd currentAd(String placement) {
        return new MaxAd(adUnitId, NETWORK_NAME, placement == null ? "" : placement, "creative-" + loadCount);
    }
}
