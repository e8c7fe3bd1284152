/*
 * Sealed serializable root type for web API replies, serialized polymorphically.
 */
package com.zenvanex.cycomi.features.core

import kotlinx.serialization.Serializable

@Serializable
sealed interface IWebApiResponse {
}
