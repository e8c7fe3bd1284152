/*
 * Serializable command request carrying the URL of the store page to open.
 */
package com.zenvanex.cycomi.features.openPlatformStorePage

import com.zenvanex.cycomi.features.core.ICommandRequest
import kotlinx.serialization.Serializable

@Serializable
data class OpenPlatformStorePageCommandRequest(
  val url: String
) : ICommandRequest
