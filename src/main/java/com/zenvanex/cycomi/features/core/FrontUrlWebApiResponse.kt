/*
 * Serializable web API reply holding a result code and UrlData.
 */
package com.zenvanex.cycomi.features.core

import kotlinx.serialization.Serializable

@Serializable
data class FrontUrlWebApiResponse(
    val resultCode: Int,
    val data: UrlData
) : IWebApiResponse
