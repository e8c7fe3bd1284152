package com.zenvanex.cycomi.util

object Utils {
    /**
     * Runs the block and gives null when it throws.
     */
    inline fun <T> tryOrNull(block: () -> T): T? {
        return try {
            block()
        } catch (e: Exception) {
            null
        }
    }
}
