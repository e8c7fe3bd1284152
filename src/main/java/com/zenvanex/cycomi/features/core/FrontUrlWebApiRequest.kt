/*
 * Describes a web API request to a URL and builds its HTTP headers from the accept value, client
 * version, client OS and user agent.
 */
package com.zenvanex.cycomi.features.core

data class FrontUrlWebApiRequest(
    override val url: String,
    val accept: String,
    val clientVersion: String,
    val clientOS: String,
    val userAgent: String
) : IWebApiRequest {
    override val headerParameter: Map<String, String> get() = mapOf(
        "Accept" to accept,
        "X-Cycomi-Client-Version" to clientVersion,
        "X-Cycomi-Os" to clientOS,
        "User-Agent" to userAgent
    )
}
