/*
 * Three outcomes of an OAuth flow: success with code and state, cancellation, or an error.
 */
package com.zenvanex.cycomi.features.authentication

sealed interface OAuthResult {
    data class Success(val code: String, val state: String) : OAuthResult
    object Cancelled : OAuthResult
    data class Error(val message: String) : OAuthResult
}
