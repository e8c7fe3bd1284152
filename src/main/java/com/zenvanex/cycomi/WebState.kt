/*
 * Holds one app-wide observable boolean flag, starting false, which callers change through
 * setInitialized and read or collect as a read-only StateFlow.
 */
package com.zenvanex.cycomi

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object WebState {
    private val _isInitialized = MutableStateFlow(false)
    val isInitialized: StateFlow<Boolean> = _isInitialized

    fun setInitialized(value: Boolean) {
        // Assigning the value it already holds emits nothing to collectors, because StateFlow
        // skips equal values.
        _isInitialized.value = value
    }
}
