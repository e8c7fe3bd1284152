/*
 * Serializable redirect URL, allow-list and proxy flag; each field defaults when absent.
 */
package com.zenvanex.cycomi.features.core

import kotlinx.serialization.Serializable

@Serializable
data class UrlData(
    val redirectUrl: String? = null,
    val allowList: List<String> = listOf(),
    val proxy: Boolean? = null,
)
