/*
 * Lists every request name the bridge can recognise, and turns an incoming string into an entry or
 * null. Each entry carries its name as apiName, spelled the same as the entry itself.
 */
package com.zenvanex.cycomi.features.featureFunctions

internal enum class JsApiType(val apiName: String) {
    OpenSystemDialog("OpenSystemDialog"),
    RequestNotificationPermission("RequestNotificationPermission"),
    OpenNotificationSettings("OpenNotificationSettings"),
    HideSplashScreen("HideSplashScreen"),
    SaveUserId("SaveUserId"),
    FinalizeTemporarySecret("FinalizeTemporarySecret"),
    GetSecret("GetSecret"),
    GetProductDataFromStore("GetProductDataFromStore"),
    StartPurchaseTransaction("StartPurchaseTransaction"),
    GetUnfinishPurchaseTransaction("GetUnfinishPurchaseTransaction"),
    FinishPurchaseTransaction("FinishPurchaseTransaction"),
    OpenPlatformStorePage("OpenPlatformStorePage"),
    ToggleWebViewIsInspectable("ToggleWebViewIsInspectable"),
    StartupError("StartupError"),
    ReloadWebView("ReloadWebView"),
    DeleteWebViewCacheStorage("DeleteWebViewCacheStorage"),
    SetSplashStatusText("SetSplashStatusText"),
    ResetUserData("ResetUserData"),
    OpenWebAuthenticationView("OpenWebAuthenticationView"),
    RequestVibration("RequestVibration"),
    OpenMediationDebugger("OpenMediationDebugger"),
    LoadRewardedAd("LoadRewardedAd"),
    ShowRewardedAd("ShowRewardedAd");

    companion object {
        /**
         * The lookup uses valueOf, which matches the Kotlin entry name rather than apiName, so
         * renaming an entry changes the accepted string. The match is exact and case-sensitive. A
         * miss makes valueOf throw, and the catch turns that into null, so "GetSecret" gives
         * GetSecret while "getsecret" or an empty string gives null.
         */
        fun stringToType(typeName: String): JsApiType? {
            return try {
                valueOf(typeName)
            } catch (e: Throwable) {
                null
            }
        }
    }
}
