/*
 * Hosts the app's web content in a single WebView that a composable creates and shows, and handles
 * back presses, cache clearing, reloads and teardown for it. Before loading anything, a keyed
 * effect waits for network connectivity, then fetches the app-info response and the ad
 * identifiers, retrying through error dialogs until each step succeeds. loadWebView then sets up
 * cookies, the user agent, one JavaScript interface per JsApiType and the URL client, and loads
 * the page. It also stores the launch URL in the file-level redirectUrl.
 */
package com.zenvanex.cycomi.features.webview

import android.content.Context
import android.os.SystemClock
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.zenvanex.cycomi.extensions.removeAllCookies
import com.zenvanex.cycomi.extensions.setCookie
import com.zenvanex.cycomi.features.adjust.AdjustController
import com.zenvanex.cycomi.features.core.AdvertisementInfo
import com.zenvanex.cycomi.features.core.ApiRequestSender
import com.zenvanex.cycomi.features.core.AppInfo
import com.zenvanex.cycomi.features.core.ClientLogger
import com.zenvanex.cycomi.features.core.DeviceInfo
import com.zenvanex.cycomi.features.core.DialogViewer
import com.zenvanex.cycomi.features.core.FrontUrlWebApiRequest
import com.zenvanex.cycomi.features.core.FrontUrlWebApiResponse
import com.zenvanex.cycomi.features.core.notification.NotificationRegister
import com.zenvanex.cycomi.features.core.utils.NetworkUtil
import com.zenvanex.cycomi.features.featureFunctions.JsApiType
import com.zenvanex.cycomi.features.user.UserSecretController
import com.google.android.gms.ads.MobileAds
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Runs on the IO dispatcher and creates a new sender on each call, sending the request's own
 * header parameters. retryFetchRedirectData treats a null result as a failure.
 */
suspend fun fetchRedirectData(frontReqParam: FrontUrlWebApiRequest): FrontUrlWebApiResponse? =
    withContext(Dispatchers.IO) {
        val apiRequestSender = ApiRequestSender.create()
        val headers = frontReqParam.headerParameter

        return@withContext apiRequestSender.get<FrontUrlWebApiResponse>(frontReqParam, headers)
    }

/**
 * Written by loadWebView. The cookie-completion callback reads it again when it runs, rather than
 * keeping a copy from when it was set. The value is shared by every CycomiWebView in the process.
 */
private var redirectUrl = ""

@Composable
fun CycomiWebView(
    url: String, scheme: String
) {
    val context = LocalContext.current
    val coroutineScope = LocalLifecycleOwner.current.lifecycleScope
    // Zero means no exit toast is pending. Any other value is the elapsedRealtime when the last
    // toast was shown.
    val lastShownAt = remember { mutableLongStateOf(0L) }
    val canGoBack = remember { mutableStateOf(false) }
    val isNavigatingBack = remember { mutableStateOf(false) }
    // Used only for the app-info API request. The WebView's own user agent is built separately in
    // loadWebView.
    val userAgent = remember(context) { buildApiUserAgent(context) }
    // The endpoint is the given url followed by "/api/app/info". The request is rebuilt only when
    // url or userAgent changes.
    val webRequest = remember(url, userAgent) {
        FrontUrlWebApiRequest(
            "$url/api/app/info",
            "application/json",
            AppInfo.appVersion,
            "Android",
            userAgent
        )
    }
    // One instance per context. The same object is handed to AndroidView, configured by
    // loadWebView and destroyed on dispose.
    val webView = remember(context) {
        WebView(context).apply {
            isHapticFeedbackEnabled = false
        }
    }

    // While a toast is recent (under INTERVAL_MS) the handler is disabled, so the second back press
    // reaches the system and leaves the screen. Elapsed time is not state, so the effect on
    // lastShownAt has to reset it for this condition to be re-evaluated.
    BackHandler(
        enabled = canGoBack.value ||
            isNavigatingBack.value ||
            lastShownAt.longValue == 0L ||
            SystemClock.elapsedRealtime() - lastShownAt.longValue >= BackExitToast.INTERVAL_MS
    ) {
        // Swallows presses while a goBack is still waiting for its history update.
        if (isNavigatingBack.value) return@BackHandler

        val elapsed = SystemClock.elapsedRealtime() - lastShownAt.longValue
        // The enabled flag is computed only at recomposition, so the handler can still receive a
        // press inside the interval. This recheck drops that press.
        if (!canGoBack.value && elapsed < BackExitToast.INTERVAL_MS) return@BackHandler

        if (canGoBack.value) {
            // Ignores further presses until the client reports the new history state through
            // onCanGoBackChanged, or until the BACK_NAVIGATION_TIMEOUT_MS reset.
            isNavigatingBack.value = true
            webView.goBack()
            // Clears any pending toast so that the next attempt to leave starts with a new toast.
            lastShownAt.longValue = 0L
        } else {
            Toast.makeText(
                context.applicationContext,
                BackExitToast.MESSAGE,
                Toast.LENGTH_SHORT
            ).show()
            // Example: a toast at 10000 with INTERVAL_MS 2000 leaves the handler disabled until
            // 12000. A second press at 11500 therefore goes to the system.
            lastShownAt.longValue = SystemClock.elapsedRealtime()
        }
    }

    // Toast at time T: remaining is INTERVAL_MS - (now - T), never negative; at T + INTERVAL_MS
    // the value returns to 0 and the handler is enabled again.
    LaunchedEffect(lastShownAt.longValue) {
        // Writing zero here also relaunches this effect, which then stops at this check.
        if (lastShownAt.longValue == 0L) return@LaunchedEffect
        val remaining =
            (BackExitToast.INTERVAL_MS - (SystemClock.elapsedRealtime() - lastShownAt.longValue)).coerceAtLeast(0L)
        delay(remaining)
        lastShownAt.longValue = 0L
    }

    // When the flag changes back to false, this effect is cancelled along with its pending delay,
    // so the timeout only fires if no history update arrives.
    LaunchedEffect(isNavigatingBack.value) {
        if (!isNavigatingBack.value) return@LaunchedEffect
        delay(BackExitToast.BACK_NAVIGATION_TIMEOUT_MS) // 5秒経っても判定できなかった場合はリセット
        isNavigatingBack.value = false
    }

    LaunchedEffect(Unit) {
        // This collector, and the reload collector below, stay active for as long as the
        // composable does.
        WebViewEventBus.clearCacheAndStorage.collect {
            webView.clearWebData()
        }
    }

    LaunchedEffect(Unit) {
        WebViewEventBus.reload.collect {
            webView.reload()
        }
    }

    // Each step suspends until it succeeds. Leaving the composition cancels the chain, and a new
    // url or scheme runs it again on the same WebView.
    LaunchedEffect(url, scheme) {
        // 初期処理(ネットワークチェック、エントリーポイントAPI)
        retryCheckNetwork(context)
        val data = retryFetchRedirectData(webRequest)
        val advertisementInfo = fetchAdvertisementInfo()
        // The client calls this back with the history state. Clearing isNavigatingBack here ends
        // the back-press lock before the timeout.
        loadWebView(data, webView, url, scheme, advertisementInfo, coroutineScope) { canBack ->
            canGoBack.value = canBack
            isNavigatingBack.value = false
        }
    }

    AndroidView(
        factory = { webView }
    )

    DisposableEffect(Unit) {
        onDispose {
            // Detaches the client before destroy so that no more client callbacks reach the
            // torn-down composable's state.
            webView.setWebViewClient(null)
            webView.destroy()
        }
    }
}

private suspend fun retryCheckNetwork(context: Context) {
    // Loops until the device is connected, blocking on a user retry between checks.
    while (true) {
        if (NetworkUtil.isConnected(context)) {
            return
        }
        showNetworkErrorAndRetry()
    }
}

private suspend fun showNetworkErrorAndRetry() {
    // リトライが押されるまで待つ
    suspendCancellableCoroutine<Unit> { continuation ->
        DialogViewer().openErrorDialog(
            "ネットワークに接続できません",
            "通信状況のご確認をお願いします",
            "リトライ"
        ) {
            // Resuming ends the suspension. The no-op cancellation handler drops the value if the
            // coroutine was already cancelled.
            continuation.resume(Unit) { _, _, _ -> }
            true
        }
    }
}

/**
 * Never returns null. Each failure is logged and then waits for the user to tap retry before
 * fetching again.
 */
private suspend fun retryFetchRedirectData(request: FrontUrlWebApiRequest): FrontUrlWebApiResponse {
    while (true) {
        val data = fetchRedirectData(request)
        if (data != null) {
            return data
        }
        ClientLogger.recordClientErrorFacade(
            "app/info API",
            "リダイレクト先のURL取得失敗"
        )
        // 失敗のハンドリング
        showFetchErrorAndRetry()
    }
}

private suspend fun showFetchErrorAndRetry() {
    suspendCancellableCoroutine<Unit> { continuation ->
        DialogViewer().openErrorDialog(
            "通信エラー",
            "リトライするか、時間をおいて再度お試しください\nそれでも解消しない場合はサイコミWEB版よりお問い合わせをお願いします",
            "リトライ"
        ) {
            continuation.resume(Unit) { _, _, _ -> }
            true
        }
    }
}

private suspend fun fetchAdvertisementInfo(): AdvertisementInfo {
    // A failed lookup becomes an empty string, so missing ad identifiers never stop the page from
    // loading; a lookup cancelled because the composable left ends here.
    val adId = runCatching {
        AdjustController.getInstance().fetchAdid()
    }.getOrNull() ?: ""
    val advertisementId = runCatching {
        AdjustController.getInstance().fetchAdvertisementId()
    }.getOrNull() ?: ""
    currentCoroutineContext().ensureActive()
    return AdvertisementInfo(
        adId, advertisementId
    )
}

private fun loadWebView(
    resultData: FrontUrlWebApiResponse,
    webView: WebView,
    url: String,
    scheme: String,
    advertisementInfo: AdvertisementInfo,
    uiScope: CoroutineScope,
    onCanGoBackChanged: (Boolean) -> Unit
) {
    // Example: with no redirectUrl and url U, this becomes U/launch, and the page later loaded is
    // U/launch followed by scheme.
    redirectUrl = (resultData.data.redirectUrl ?: url) + "/launch"

    val hosts = resultData.data.allowList
    // A missing proxy flag counts as false.
    val isProxy = resultData.data.proxy == true

    webView.layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
    )

    CookieManager.getInstance().apply {
        setAcceptCookie(true)
        setAcceptThirdPartyCookies(webView, true)
    }

    val defaultUa = webView.settings.userAgentString
        ?: "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/100.0.0.0 Mobile Safari/537.36 MyApp/1.0.0 (Fallback)"
    // Appends the app token and version to the WebView's default agent, or to the fallback string
    // when the default is null.
    val aplhaUserAgent = "$defaultUa cycomi_android/${AppInfo.appVersion}"
    webView.settings.userAgentString = aplhaUserAgent
    webView.settings.javaScriptEnabled = true
    webView.settings.domStorageEnabled = true
    webView.settings.mediaPlaybackRequiresUserGesture = false

    val cookieUrl = URL(redirectUrl)

    // Exposes each JsApiType entry to page scripts under its apiName, with its own handler bound
    // to the UI scope.
    for (jsApiType in JsApiType.entries) {
        webView.addJavascriptInterface(
            CycomiWebMessageHandler(
                webView,
                jsApiType.apiName,
                uiScope
            ),
            jsApiType.apiName
        )
    }

    // The client gets the original url, the host allow-list and the callback that reports history
    // changes.
    webView.webViewClient =
        CycomiWebViewUrlSchemeController(url, hosts, uiScope, onCanGoBackChanged)

    // Existing cookies are removed first. The page is loaded only after every new cookie has been
    // written, so the first request carries them.
    webView.removeAllCookies {
        setCookies(webView, cookieUrl, advertisementInfo, isProxy) {
            webView.loadUrl("$redirectUrl$scheme")
            webView.requestFocus()
        }
    }

    MobileAds.registerWebView(webView)
}


private fun setCookies(
    webView: WebView, url: URL, advertisementInfo: AdvertisementInfo, isProxy: Boolean = false, onComplete: () -> Unit
) {
    val deviceInfo = DeviceInfo()
    val dataList = listOf(
        "os" to deviceInfo.OS,
        "osVersion" to deviceInfo.OSVersion,
        "deviceModel" to deviceInfo.deviceModel,
        "clientVersion" to AppInfo.appVersion,
        "isTemporarySecret" to UserSecretController.getInstance().isTemporarySecret.toString(),
        "notificationPermission" to NotificationRegister.getInstance().getNotificationAuthorizationStatus().status,
        "adId" to advertisementInfo.adId,
        "gpsAdId" to advertisementInfo.advertisementId
    )
    // The countdown starts at the list size, eight here. Each cookie callback decrements it, and
    // whichever callback brings it to zero calls onComplete exactly once, whatever order the
    // callbacks arrive in.
    val completedCount = AtomicInteger(dataList.size)

    dataList.forEach { (key, value) ->
        webView.setCookie(url, key, value, isProxy) {
            if (completedCount.decrementAndGet() == 0) {
                onComplete()
            }
        }
    }
}

/**
 * Switches to the main thread, skipping dispatch when already on it. deleteAllData clears web
 * storage for all origins, and clearCache(true) also removes files cached on disk.
 */
suspend fun WebView.clearWebData() = withContext(Dispatchers.Main.immediate) {
    // ローカルストレージのクリア
    WebStorage.getInstance().deleteAllData()
    // キャッシュのクリア
    clearCache(true)
}

/**
 * Tries the WebView default agent first, then the http.agent system property. If both are blank,
 * the result is the app token and version alone; otherwise the token is appended after a space.
 */
private fun buildApiUserAgent(context: Context): String {
    val defaultUa = runCatching {
        WebSettings.getDefaultUserAgent(context)
    }.getOrNull()

    val base = if (!defaultUa.isNullOrBlank()) {
        defaultUa
    } else {
        System.getProperty("http.agent") ?: ""
    }

    return if (base.isBlank()) {
        "cycomi_android/${AppInfo.appVersion}"
    } else {
        "$base cycomi_android/${AppInfo.appVersion}"
    }
}
