// Stand-in for an AppLovin MAX ad (see com/applovin/sdk/AppLovinSdk.java).
package com.applovin.mediation;

public class MaxAd {
    private final String adUnitId;
    private final String networkName;
    private final String networkPlacement;
    private final String creativeId;

    public MaxAd(String adUnitId, String networkName, String networkPlacement, String creativeId) {
        this.adUnitId = adUnitId;
        this.networkName = networkName;
        this.networkPlacement = networkPlacement;
        this.creativeId = creativeId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getNetworkName() {
        return networkName;
    }

    public String getNetworkPlacement() {
        return networkPlacement;
    }

    public String getCreativeId() {
        return creativeId;
    }

    public String getDspName() {
        return null;
    }

    public String getDspId() {
        return null;
    }

    @Override
    public String toString() {
        return "MaxAd{adUnitId=" + adUnitId + ", network=" + networkName + ", placement=" + networkPlacement + "}";
    }
}
