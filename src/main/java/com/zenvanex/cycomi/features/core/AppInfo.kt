package com.zenvanex.cycomi.features.core

import com.zenvanex.cycomi.BuildConfig

/** Client 側からの参照が必要なアプリ情報を保持するオブジェクト */
object AppInfo {
    /** Cycomi の App Version */
    internal val appVersion: String
        get() = "8.080.00"

    /** Android Notification設定：サンドボックス利用判定 */
    internal val pushIsSandbox: Boolean
        get() = BuildConfig.CYPUSH_IS_SANDBOX

    /** cycomi フロントURL (the system property cycomi.frontUrl points it elsewhere) */
    internal val frontUrl: String
        get() = System.getProperty("cycomi.frontUrl") ?: "https://front.example"

    /** AppLovin広告ユニットID */
    internal val appLovinAdUnitId: String
        get() = "YOUR_APPLOVIN_AD_UNIT_ID"

    /** AdjustアプリToken */
    internal val adjustAppToken: String
        get() = "YOUR_ADJUST_APP_TOKEN"

    /** AdjustログLevel */
    internal val adjustLogLevel: String
        get() = "assert"

    /** デバッグコマンドの実行可否 */
    internal val enableDebugCommands: Boolean
        get() = BuildConfig.ENABLE_DEBUG_COMMANDS

    /** デバッグビルドか否か */
    internal val isDebugBuild: Boolean
        get() = BuildConfig.DEBUG

    /** プッシュ通知のアプリID */
    internal val pushAppId: Int
        get() = 134

    /** 単体試験中か否か */
    internal val isUnitTest: Boolean
        get() = System.getProperty("UNIT_TESTS") == "true" || BuildConfig.BUILD_VARIANT_DEBUG
}
