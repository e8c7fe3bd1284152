/*
 * The reload command's request, which has no fields.
 */
package com.zenvanex.cycomi.features.webview

import com.zenvanex.cycomi.features.core.ICommandRequest
import kotlinx.serialization.Serializable

@Serializable
class ReloadWebViewCommandRequest : ICommandRequest
