package com.zenvanex.cycomi

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.zenvanex.cycomi.features.core.AppInfo
import com.zenvanex.cycomi.features.featureFunctions.CycomiModalView
import com.zenvanex.cycomi.features.webview.CycomiWebView

/**
 * The root view: the WebView, and the splash and system dialogs over it. The WebView starts once
 * initialization is completed and not while startup is interrupted; a new loadCount loads it again.
 */
@Composable
fun AppRootView(systemState: MainActivity.Companion.SystemState, urlScheme: String, loadCount: Long) {
    val isInitializationCompleted by systemState.isInitializationCompleted.collectAsState()
    val isStartupInterrupted by systemState.isStartupInterrupted.collectAsState()
    val isWebViewStarted = remember { mutableStateOf(false) }
    if (isInitializationCompleted && !isStartupInterrupted) {
        isWebViewStarted.value = true
    }

    Box(modifier = Modifier.fillMaxSize()) {
        if (isWebViewStarted.value) {
            key(loadCount) {
                CycomiWebView(url = AppInfo.frontUrl, scheme = urlScheme)
            }
        }
        CycomiModalView()
    }
}
