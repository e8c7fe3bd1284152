/*
 * Carries whether notification permission was granted, sent back as a serializable command
 * response.
 */
package com.zenvanex.cycomi.features.notification

import com.zenvanex.cycomi.features.core.ICommandResponse
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

@Serializable
data class RequestNotificationPermissionCommandResponse(
  val isPermitted: Boolean
) : ICommandResponse {
  /**
   * Exposes this class's generated kotlinx.serialization serializer through the ICommandResponse
   * property.
   */
  override val serializer: KSerializer<RequestNotificationPermissionCommandResponse>
    get() = RequestNotificationPermissionCommandResponse.serializer()
}
