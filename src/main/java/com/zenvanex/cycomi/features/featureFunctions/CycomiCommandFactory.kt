/*
 * Maps a request name to a fresh command object. The name goes through JsApiType.stringToType
 * first, then a when expression picks the command class and passes it the caller's Context. A null
 * result stands for any name that should be refused. The executor turns a null into a NotSupported
 * failure, so this factory never throws for unknown input. Three debug commands come back only
 * while AppInfo.enableDebugCommands is on.
 */
package com.zenvanex.cycomi.features.featureFunctions

import android.content.Context

import com.zenvanex.cycomi.features.advertisement.LoadRewardedAdCommand
import com.zenvanex.cycomi.features.advertisement.OpenMediationDebuggerCommand
import com.zenvanex.cycomi.features.advertisement.ShowRewardedAdCommand
import com.zenvanex.cycomi.features.authentication.OpenWebAuthenticationViewCommand
import com.zenvanex.cycomi.features.core.AppInfo
import com.zenvanex.cycomi.features.core.ICommand
import com.zenvanex.cycomi.features.notification.OpenNotificationSettingsCommand
import com.zenvanex.cycomi.features.notification.RequestNotificationPermissionCommand
import com.zenvanex.cycomi.features.openPlatformStorePage.OpenPlatformStorePageCommand
import com.zenvanex.cycomi.features.purchase.FinishPurchaseTransactionCommand
import com.zenvanex.cycomi.features.purchase.GetProductDataFromStoreCommand
import com.zenvanex.cycomi.features.purchase.GetUnfinishPurchaseTransactionCommand
import com.zenvanex.cycomi.features.purchase.StartPurchaseTransactionCommand
import com.zenvanex.cycomi.features.splashScreen.HideSplashScreenCommand
import com.zenvanex.cycomi.features.splashScreen.SetSplashStatusTextCommand
import com.zenvanex.cycomi.features.startupError.StartupErrorCommand
import com.zenvanex.cycomi.features.test.ResetUserDataCommand
import com.zenvanex.cycomi.features.test.ToggleWebViewIsInspectableCommand
import com.zenvanex.cycomi.features.ui.RequestVibrationCommand
import com.zenvanex.cycomi.features.ui.dialog.OpenSystemDialogCommand
import com.zenvanex.cycomi.features.user.FinalizeTemporarySecretCommand
import com.zenvanex.cycomi.features.user.GetSecretCommand
import com.zenvanex.cycomi.features.user.SaveUserIdCommand
import com.zenvanex.cycomi.features.webview.DeleteWebViewCacheStorageCommand
import com.zenvanex.cycomi.features.webview.ReloadWebViewCommand

/**
 * The private constructor leaves createCommand on the companion object as the only entry point, so
 * no instance ever exists.
 */
internal class CycomiCommandFactory private constructor() {
    companion object {
        /**
         * Each call builds a new command instance, so no state carries over between two requests
         * with the same name.
         */
        fun createCommand(name: String, context: Context): ICommand? {
            // A null here means the name matched no JsApiType entry exactly, by case and spelling.
            val apiType = JsApiType.stringToType(name)

            // Because this when is an expression over the enum plus null, adding a JsApiType entry
            // without a branch here fails to compile.
            return when (apiType) {
                JsApiType.OpenSystemDialog -> OpenSystemDialogCommand(context)
                JsApiType.OpenNotificationSettings -> OpenNotificationSettingsCommand(context)
                JsApiType.RequestNotificationPermission -> RequestNotificationPermissionCommand(context)
                JsApiType.HideSplashScreen -> HideSplashScreenCommand(context)
                JsApiType.SaveUserId -> SaveUserIdCommand(context)
                JsApiType.FinalizeTemporarySecret -> FinalizeTemporarySecretCommand(context)
                JsApiType.GetSecret -> GetSecretCommand(context)
                JsApiType.GetProductDataFromStore -> GetProductDataFromStoreCommand(context)
                JsApiType.StartPurchaseTransaction -> StartPurchaseTransactionCommand(context)
                JsApiType.GetUnfinishPurchaseTransaction -> GetUnfinishPurchaseTransactionCommand(context)
                JsApiType.FinishPurchaseTransaction -> FinishPurchaseTransactionCommand(context)
                JsApiType.OpenPlatformStorePage -> OpenPlatformStorePageCommand(context)
                JsApiType.ReloadWebView -> ReloadWebViewCommand(context)
                JsApiType.DeleteWebViewCacheStorage -> DeleteWebViewCacheStorageCommand(context)
                JsApiType.StartupError -> StartupErrorCommand(context)
                JsApiType.OpenWebAuthenticationView -> OpenWebAuthenticationViewCommand(context)
                JsApiType.RequestVibration -> RequestVibrationCommand(context)
                JsApiType.LoadRewardedAd -> LoadRewardedAdCommand(context)
                JsApiType.ShowRewardedAd -> ShowRewardedAdCommand(context)
                JsApiType.SetSplashStatusText -> SetSplashStatusTextCommand(context)
                // The entry exists either way, so with debug commands off,
                // ToggleWebViewIsInspectable is reported as not supported rather than unknown.
                // ResetUserData and OpenMediationDebugger below follow the same rule.
                JsApiType.ToggleWebViewIsInspectable -> if (AppInfo.enableDebugCommands) ToggleWebViewIsInspectableCommand(context) else null
                JsApiType.OpenMediationDebugger -> if (AppInfo.enableDebugCommands) OpenMediationDebuggerCommand(context) else null
                JsApiType.ResetUserData -> if (AppInfo.enableDebugCommands) ResetUserDataCommand(context) else null
                // This is the unrecognised-name case from stringToType, for example
                // "hideSplashScreen" with a lowercase h.
                null -> null
            }
        }
    }
}
