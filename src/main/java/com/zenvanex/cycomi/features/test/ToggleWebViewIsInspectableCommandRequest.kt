package com.zenvanex.cycomi.features.test

import com.zenvanex.cycomi.features.core.ICommandRequest

import kotlinx.serialization.Serializable

/**
 * Toggle webview is inspectable command request JSON class.
 */
@Serializable
internal class ToggleWebViewIsInspectableCommandRequest : ICommandRequest
