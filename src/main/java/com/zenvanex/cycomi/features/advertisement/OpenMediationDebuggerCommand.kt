/*
 * Opens the ad provider's mediation debugger only once the ad SDK is initialized, and otherwise
 * returns an InitializeNotFinished failure instead of making the call.
 */
package com.zenvanex.cycomi.features.advertisement

import android.content.Context
import com.zenvanex.cycomi.features.core.CommandResult
import com.zenvanex.cycomi.features.core.CycomiError
import com.zenvanex.cycomi.features.core.ICommand
import com.zenvanex.cycomi.features.core.advertisement.CycomiAdProvider

class OpenMediationDebuggerCommand(context: Context) : ICommand(context) {
    override suspend fun execute(requestMessage: String): CommandResult {
        if (CycomiAdProvider.instance.isInitialized) {
            CycomiAdProvider.instance.openMediationDebugger()
            // Success is reported as soon as openMediationDebugger returns, and the payload
            // carries no data.
            return CommandResult.success(
                OpenMediationDebuggerCommandResponse()
            )
        } else {
            return CommandResult.failure(
                CycomiError.InitializeNotFinished,
                "Ad SDK is not initialized"
            )
        }
    }
}
