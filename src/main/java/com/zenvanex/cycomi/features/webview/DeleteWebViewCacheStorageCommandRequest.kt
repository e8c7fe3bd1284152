/*
 * Field-less serializable request for the cache and storage deletion command.
 */
package com.zenvanex.cycomi.features.webview

import com.zenvanex.cycomi.features.core.ICommandRequest

import kotlinx.serialization.Serializable

@Serializable
class DeleteWebViewCacheStorageCommandRequest : ICommandRequest
