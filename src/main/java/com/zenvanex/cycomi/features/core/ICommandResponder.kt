package com.zenvanex.cycomi.features.core

interface ICommandResponder {
    /**
     * レスポンスデータを送ります。
     * @param data レスポンスデータ。
     */
    fun callback(data: CommandResult)
}
