/*
 * Records trace events and errors to up to three sinks: the debug console, Firebase Analytics and
 * Crashlytics. initialize must run first, because it sets the lateinit analytics and crashlytics
 * handles that the setters and the Firebase paths use, and it tags both with the per-launch
 * startupId. API call and callback records build one dictionary that goes to Analytics and the
 * console, and only CUTE-target records also reach Crashlytics. Errors skip Analytics and go to
 * Crashlytics and the console. Each sink's flag is fixed from AppInfo when the object first loads,
 * so in unit tests the track methods skip both Firebase sinks.
 */
package com.zenvanex.cycomi.features.core

import android.content.Context
import android.util.Log
import com.zenvanex.cycomi.features.core.utils.EncodableDictionary
import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.crashlytics.crashlytics
import java.util.UUID

/**
 * 利用目的の類別や、端末・アプリの基本情報やアプリの処理中にキャッチしたスタックトレースを記録する。<br></br>
 * 具体的に下記３つの手段でログに送信する。<br></br>
 *  1. コンソールへの出力
 *  1. Firebase Analytics への送信
 *  1. Crashlytics への送信（重要情報のみ）
 */
object ClientLogger {
    const val MASK = "***"

    /** 今回の起動を識別するID */
    val startupId = "S-" + UUID.randomUUID()

    // まだ Firebase の初期化前であったりするのでこのタイミング初期化
    private lateinit var analytics: FirebaseAnalytics
    private lateinit var crashlytics: FirebaseCrashlytics
    private var isInitialized = false
    /**
     * Console output happens only in debug builds that are not unit tests, while Analytics and
     * Crashlytics are turned off only in unit tests.
     */
    private val consoleEnabled = AppInfo.isDebugBuild && !AppInfo.isUnitTest
    private val analyticsEnabled = !AppInfo.isUnitTest
    private val crashlyticsEnabled = !AppInfo.isUnitTest

    /** 必ず記録アプリのEntryPointで呼び出すこと */
    fun initialize(context: Context) {
        // 既に初期化されたので再度呼び出す必要はない
        if (isInitialized) {
            return
        }
        // The flag is set before the Firebase lookups, so any repeated call returns early and
        // keeps the first handles.
        isInitialized = true
        analytics = FirebaseAnalytics.getInstance(context)
        crashlytics = Firebase.crashlytics

        analytics.setUserId(startupId)
        crashlytics.setUserId(startupId)
        crashlytics.setCustomKey("startupId", startupId)
    }

    /** ログのユーザーIDとしてシークレットを設定する */
    fun setSecret(secret: String) {
        // Replaces the startupId user ID set by initialize; startupId stays on the Crashlytics
        // report as its own custom key.
        analytics.setUserId(secret)
        crashlytics.setUserId(secret)
        crashlytics.setCustomKey("secret", secret)
    }

    /** Cycomi上でのユーザーID */
    fun setCycomiUserId(userId: String) {
        crashlytics.setCustomKey("userId", userId)
    }

    /** サポートへのユーザーからの問い合わせ番号 */
    fun setContactId(contactId: String) {
        crashlytics.setCustomKey("contactId", contactId)
    }

    /** アクセス先のcycomi URL */
    fun setCycomiUrl(cycomiUrl: String) {
        crashlytics.setCustomKey("cycomiUrl", cycomiUrl)
    }

    /** API Calling の記録に利用 */
    fun apiCalled(
        target: Target,
        apiName: String,
        parameters: EncodableDictionary = EncodableDictionary(),
        crashlyticsNote: EncodableDictionary? = null,
    ) {
        val data = EncodableDictionary()
            .join(parameters)
            .add("target", target.value)
            .add("apiName", apiName)
            .add("direction", "CALL")
        trackAnalytics(target, data)
        trackConsole("[" + target.value + "][CALL]" + apiName, data)
        // The note is joined only after the Analytics and console calls, so crashlyticsNote never
        // reaches those two sinks.
        if (target == Target.CUTE) {
            val resultData = data.join(crashlyticsNote ?: EncodableDictionary())
            trackCrashlytics("Cute - $apiName", resultData)
        }
    }

    /** Calls-back の記録に利用 */
    fun callbackCalled(
        target: Target,
        apiName: String,
        parameters: EncodableDictionary = EncodableDictionary(),
        crashlyticsNote: EncodableDictionary? = null,
    ) {
        val data = EncodableDictionary()
            .join(parameters)
            .add("target", target.value)
            .add("apiName", apiName)
            .add("direction", "CALLBACK")

        trackAnalytics(target, data)
        trackConsole("[" + target.value + "][CALLBACK]" + apiName, data)
        if (target == Target.CUTE) {
            val resultData = data.join(crashlyticsNote ?: EncodableDictionary())
            trackCrashlytics("Cute - $apiName", resultData)
        }
    }

    /** エラーが起きた時の記録に利用する */
    fun errorOccurred(
        title: String,
        errorMessage: String,
        note: EncodableDictionary = EncodableDictionary(),
    ) {
        val baseNote = EncodableDictionary().join(note)
        val data = baseNote.add("errorMessage", errorMessage)
        trackCrashlytics(title, data)
        trackConsole("[ERROR]$title", data)
    }

    // ==========================================
    //
    //   旧 Client から引き継いだ Facade
    //  （最終的には呼び出し箇所を全て置き換えるべきメソッド）
    //
    // ==========================================

    /** エラー記録のログ送信Method: errorOccurred に委譲してログを記録する */
    @Deprecated(
        "" +
            "ErrorLogger().recordClientError() 廃止に伴うファサードです。errorOccurred() を利用する形で再設計してください。",
    )
    fun recordClientErrorFacade(
        component: String,
        message: String,
        log: String = "",
    ) {
        // The old message becomes the Crashlytics title, and component and log travel in the note.
        val note =
            EncodableDictionary()
                .add("component", component)
                .add("log", log)
        errorOccurred(message, "", note)
    }

    // ==========================================
    //
    //  内部向けの Methods
    //
    // ==========================================

    /**
     * Consoleログの送信 ログタイプ： [CLI]方式 のログ送信Method
     * Cycomi側でのデバッグ時の経路を追いたいときなどに利用できる
     */
    private fun trackConsole(
        tag: String,
        data: EncodableDictionary,
    ) {
        if (!consoleEnabled) return

        Log.d("ClientLogger", "[CLI]" + tag + ": " + data.toString())
    }

    /** FirebaseAnalytics向けのログ送信 イベント名： trace_log_[target] 方式 のログ送信Method */
    private fun trackAnalytics(
        target: Target,
        data: EncodableDictionary,
    ) {
        if (!analyticsEnabled) return
        val prefix =
            "trace_log_"

        // The event name is the prefix plus target.value, so a target whose value is x logs
        // trace_log_x, with the dictionary converted to a Bundle as its parameters.
        analytics.logEvent(prefix + target.value, data.toBundle())
    }

    /** Crashlytics向けのログ送信Method。詳細と元のスタックトレースをログに残して例外を記録する */
    private fun trackCrashlytics(
        title: String,
        data: EncodableDictionary,
    ) {
        if (!crashlyticsEnabled) return
        // The constructor captures the real call stack, including this method and its callers,
        // before it replaces its own trace.
        val exception =
            ClientLoggerException(
                title,
            )

        crashlytics.log("$title(Detail) : $data")
        val originStack = exception.originalStackTrace

        // Frames are logged outermost first but keep their original index as the label: with 3
        // frames, loop index 0 logs frame 2 and loop index 2 logs frame 0, the innermost.
        for ((index, trace) in originStack.reversed().withIndex()) {
            val inverseIndex = originStack.size - (index + 1)
            crashlytics.log(
                (
                    title + "(StackTrace[" + inverseIndex + "]) : " +
                        trace.methodName + "(" + trace.fileName + ":" + trace.lineNumber + ")"
                ),
            )
        }

        // Recorded last, so the log lines written above go out with this report, which itself
        // shows only the single title frame.
        crashlytics.recordException(exception)
    }
}
