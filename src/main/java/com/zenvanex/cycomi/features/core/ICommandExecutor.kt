/*
 * Base for command handlers whose receive can be forced onto the main thread.
 */
package com.zenvanex.cycomi.features.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class ICommandExecutor {
    /**
     * コマンド要求を受け取ります。
     * @param name コマンド名。
     * @param requestMessage メッセージ本文。
     */
    abstract suspend fun receive(name: String, requestMessage: String)

    /**
     * receiveをメインスレッドで実行するラッパ。
     */
    suspend fun receiveWithMain(name: String, requestMessage: String) {
        // Main.immediate skips redispatch when the caller is already on the main thread.
        return withContext(Dispatchers.Main.immediate) {
            receive(name, requestMessage)
        }
    }
}
