/*
 * Decoded input for SaveUserIdCommand; both fields are required, and that command rejects empty
 * strings.
 */
package com.zenvanex.cycomi.features.user

import com.zenvanex.cycomi.features.core.ICommandRequest
import kotlinx.serialization.Serializable

@Suppress("unused")
@Serializable
data class SaveUserIdCommandRequest(
    // [必須]
    val userId: String,
    // [必須]
    val contactId: String
) : ICommandRequest
