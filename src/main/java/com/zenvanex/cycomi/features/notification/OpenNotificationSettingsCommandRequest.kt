package com.zenvanex.cycomi.features.notification

import com.zenvanex.cycomi.features.core.ICommandRequest
import kotlinx.serialization.Serializable

/**
 * 通知設定画面を開くリクエストを表します。
 */
@Serializable
class OpenNotificationSettingsCommandRequest : ICommandRequest
