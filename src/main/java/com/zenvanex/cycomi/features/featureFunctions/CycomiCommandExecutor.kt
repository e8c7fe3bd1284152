/*
 * Runs one bridge request end to end: CycomiCommandFactory turns the name into a command, the
 * command runs with the message, and the responder always gets one CommandResult.
 */
package com.zenvanex.cycomi.features.featureFunctions

import android.content.Context

import com.zenvanex.cycomi.features.core.CommandResult
import com.zenvanex.cycomi.features.core.CycomiError
import com.zenvanex.cycomi.features.core.ICommandExecutor
import com.zenvanex.cycomi.features.core.ICommandResponder

internal class CycomiCommandExecutor(
    private val context: Context,
    private val responder: ICommandResponder,
) : ICommandExecutor() {

    override suspend fun receive(name: String, requestMessage: String) {
        val result: CommandResult = try {
            val command = CycomiCommandFactory.createCommand(name, context)

            if (command != null) {
                command.executeWithWorker(requestMessage)
            } else {
                // A null command means either an unknown name or a debug-only command while
                // AppInfo.enableDebugCommands is off.
                CommandResult.failure(CycomiError.NotSupported, "'$name' is not supported.")
            }
        } catch (e: Exception) {
            // Errors from creating or running the command land here, and the exception's details
            // are dropped.
            CommandResult.failure(CycomiError.UnExpected, "Unknown Error is Occured.")
        }

        responder.callback(result)
    }
}
