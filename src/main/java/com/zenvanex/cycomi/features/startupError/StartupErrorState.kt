package com.zenvanex.cycomi.features.startupError

/**
 * Simple in-memory flag to indicate the app is currently showing the startup error UI.
 * Not persisted; initialized to false on every app start.
 */
object StartupErrorState {
    /**
     * Volatile makes a write from one thread visible to reads on others.
     */
    @Volatile
    var kIsShowingStartupError: Boolean = false
}
