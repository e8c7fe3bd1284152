/*
 * Holds the product ids, read from a JSON array under the key productIds, whose store data is
 * requested.
 */
package com.zenvanex.cycomi.features.purchase

import com.zenvanex.cycomi.features.core.ICommandRequest
import kotlinx.serialization.Serializable

@Serializable
internal class GetProductDataFromStoreCommandRequest(val productIds: Array<String>) :
        ICommandRequest
