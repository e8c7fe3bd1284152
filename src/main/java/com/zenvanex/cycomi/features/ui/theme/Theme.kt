/*
 * Wraps the content in MaterialTheme with its default colours, typography and shapes.
 */
package com.zenvanex.cycomi.features.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * The app's Compose theme.
 */
@Composable
fun サイコミTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
