package com.zenvanex.cycomi.features.authentication

import com.zenvanex.cycomi.features.core.ICommandRequest

import kotlinx.serialization.Serializable

/**
 * Request model for the OpenWebAuthenticationViewCommand
 */
@Serializable
data class OpenWebAuthenticationViewCommandRequest(
    /**
     * The URL of the authentication page to open
     */
    val authUrl: String,
    /**
     * Whether the authentication is private
     */
    @Suppress("unused")
    val isPrivate: Boolean,
) : ICommandRequest
