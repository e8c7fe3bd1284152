// Stand-in for the AppLovin MAX SDK's answer to initialize (see AppLovinSdk.java).
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
