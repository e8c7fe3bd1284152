/*
 * Declares two callback-style advertising ID lookups, each reporting a nullable string.
 */
package com.zenvanex.cycomi.features.adjust

import android.content.Context

interface AdjustApi {
    fun getGoogleAdId(context: Context, callback: (adid: String?) -> Unit)
    fun getAdid(callback: (adid: String?) -> Unit)
}
