/*
 * Empty serializable response for the open-settings command, exposing its generated serializer so
 * the response can be encoded.
 */
package com.zenvanex.cycomi.features.notification

import com.zenvanex.cycomi.features.core.ICommandResponse
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * 通知設定画面を開くリクエストのレスポンスを表します。
 */
@Serializable
class OpenNotificationSettingsCommandResponse : ICommandResponse {
    override val serializer: KSerializer<OpenNotificationSettingsCommandResponse>
        get() = serializer()
}
