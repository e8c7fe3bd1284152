/*
 * Hides the splash screen by setting the shared view model's splash flag to false on the main
 * thread, then returns an empty success response without reading the request message.
 */
package com.zenvanex.cycomi.features.splashScreen

import android.content.Context

import com.zenvanex.cycomi.features.core.CommandResult
import com.zenvanex.cycomi.features.core.ICommand
import com.zenvanex.cycomi.features.featureFunctions.viewModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HideSplashScreenCommand(context: Context) : ICommand(context) {
    /**
    * Hides the splash screen.
    */
    override suspend fun execute(requestMessage: String): CommandResult {
        // Main.immediate runs the block without re-dispatching when the caller is already on the
        // main thread.
        withContext(Dispatchers.Main.immediate) {
            viewModel.splashScreenState.isShowingSplashScreen.value = false
        }
        return CommandResult.success(HideSplashScreenCommandResponse())
    }
}
