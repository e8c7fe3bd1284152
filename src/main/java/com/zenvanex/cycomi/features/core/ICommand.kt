/*
 * Base class of the commands that turn a request message into a CommandResult. Subclasses get the
 * Context and implement execute. executeWithWorker runs that call on CommandWorker's dispatcher
 * and resumes the caller with the result.
 */
package com.zenvanex.cycomi.features.core

import android.content.Context
import kotlinx.coroutines.withContext

abstract class ICommand(protected val context: Context) {
    /**
     * コマンドを実行します。
     * @param requestMessage メッセージ本文。
     */
    abstract suspend fun execute(requestMessage: String): CommandResult

    /**
     * Runs execute on CommandWorker's dispatcher.
     */
    suspend fun executeWithWorker(requestMessage: String): CommandResult {
        return withContext(CommandWorker.dispatcher) {
            execute(requestMessage)
        }
    }
}
