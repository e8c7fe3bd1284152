/*
 * An exception whose reported trace is a single frame named after the title; originalStackTrace is
 * initialised before the init block, so it keeps the captured frames.
 */
package com.zenvanex.cycomi.features.core

/**
 * 取得するスタックトレースの場所を変更するために上書きしたException<br></br>
 * スタックトレースは title をクラス名とした要素に置き換え、元のスタックトレースは originalStackTrace に保持する
 */
internal class ClientLoggerException(private val title: String) : Exception(title) {
    val originalStackTrace = this.stackTrace

    init {
        stackTrace = arrayOf(StackTraceElement(title, "ClientLoggerException", "ClientLogger.kt", -1))
    }
}
