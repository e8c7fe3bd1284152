/*
 * Serializable request with no fields for the reset-user-data command.
 */
package com.zenvanex.cycomi.features.test

import com.zenvanex.cycomi.features.core.ICommandRequest
import kotlinx.serialization.Serializable

@Serializable
class ResetUserDataCommandRequest : ICommandRequest
