/*
 * Shares one dispatcher that runs queued command work one task at a time.
 */
package com.zenvanex.cycomi.features.core

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object CommandWorker {

    val dispatcher: CoroutineDispatcher = Dispatchers.Default.limitedParallelism(1)
}
