/*
 * The finalize command's request, which has no fields.
 */
package com.zenvanex.cycomi.features.user

import com.zenvanex.cycomi.features.core.ICommandRequest
import kotlinx.serialization.Serializable

@Serializable
class FinalizeTemporarySecretCommandRequest : ICommandRequest
