/*
 * Web API request contract: target URL plus header name-value map.
 */
package com.zenvanex.cycomi.features.core

interface IWebApiRequest {
    val url: String
    val headerParameter: Map<String, String>
}
