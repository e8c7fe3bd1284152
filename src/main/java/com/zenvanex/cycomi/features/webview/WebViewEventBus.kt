/*
 * Both streams have no replay, so a post reaches only the collectors that are subscribed at that
 * moment.
 */
package com.zenvanex.cycomi.features.webview

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Events from the commands to the WebView that CycomiWebView collects.
 */
object WebViewEventBus {
    /**
     * With eight buffer slots, tryEmit succeeds while collectors are busy. A post made when the
     * buffer is full is dropped.
     */
    private val _clearCacheAndStorage = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    val clearCacheAndStorage: SharedFlow<Unit> = _clearCacheAndStorage

    private val _reload = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    val reload: SharedFlow<Unit> = _reload

    fun postClearCacheAndStorage() {
        _clearCacheAndStorage.tryEmit(Unit)
    }

    fun postReload() {
        _reload.tryEmit(Unit)
    }
}
