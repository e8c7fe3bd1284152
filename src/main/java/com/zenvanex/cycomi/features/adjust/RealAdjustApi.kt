/*
 * Production AdjustApi that forwards each lookup straight to the static Adjust SDK methods and
 * passes the result, possibly null, to the caller's callback unchanged.
 */
package com.zenvanex.cycomi.features.adjust

import android.content.Context

import com.adjust.sdk.Adjust

internal class RealAdjustApi : AdjustApi {

    override fun getAdid(callback: (String?) -> Unit) {
        Adjust.getAdid {
            callback(it)
        }
    }

    override fun getGoogleAdId(context: Context, callback: (String?) -> Unit) {
        Adjust.getGoogleAdId(context) {
            callback(it)
        }
    }
}
