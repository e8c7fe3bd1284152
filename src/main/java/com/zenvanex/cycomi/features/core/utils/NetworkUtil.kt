/*
 * Reports whether the device has a connected network, using ConnectivityManager's deprecated
 * activeNetworkInfo.
 */
package com.zenvanex.cycomi.features.core.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtil {
    /**
     * Whether the active network is connected.
     */
    @Suppress("DEPRECATION")
    fun isConnected(context: Context): Boolean {
        // A missing service and a missing active network both count as not connected.
        val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
        return manager.activeNetworkInfo?.isConnected == true
    }
}
