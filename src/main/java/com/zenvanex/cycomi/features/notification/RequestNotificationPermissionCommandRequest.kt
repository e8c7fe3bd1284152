package com.zenvanex.cycomi.features.notification

import com.zenvanex.cycomi.features.core.ICommandRequest
import kotlinx.serialization.Serializable

/**
 * 通知権限のリクエストを表します。
 */
@Serializable
class RequestNotificationPermissionCommandRequest : ICommandRequest
