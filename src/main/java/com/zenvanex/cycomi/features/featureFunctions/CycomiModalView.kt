/*
 * Draws the splash screen and then the system dialog, each from its own state in a single
 * file-level CycomiModalViewModel.
 */
package com.zenvanex.cycomi.features.featureFunctions

import androidx.compose.runtime.Composable

import com.zenvanex.cycomi.features.splashScreen.SplashScreenView
import com.zenvanex.cycomi.features.ui.dialog.SystemDialog

internal val viewModel = CycomiModalViewModel()

@Composable
internal fun CycomiModalView() {
    SplashScreenView(viewModel.splashScreenState)
    SystemDialog(viewModel.dialogState)
}
