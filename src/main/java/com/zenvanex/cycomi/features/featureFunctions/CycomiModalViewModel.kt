package com.zenvanex.cycomi.features.featureFunctions

import com.zenvanex.cycomi.features.splashScreen.SplashScreenViewModel
import com.zenvanex.cycomi.features.ui.dialog.DialogViewModel

/// holds the state of the system dialog and the splash screen.
internal class CycomiModalViewModel {
    /**
     * Both states are created with this object and, being val, never replaced.
     */
    val dialogState = DialogViewModel()
    val splashScreenState = SplashScreenViewModel()
}
