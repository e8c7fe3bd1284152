// Stand-in for the AppLovin MAX SDK settings (see AppLovinSdk.java).
package com.applovin.sdk;

public class AppLovinSdkSettings {
    private boolean muted;

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setUserIdentifier(String userIdentifier) {
    }
}
