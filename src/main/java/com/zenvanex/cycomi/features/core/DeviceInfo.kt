/*
 * Reports the platform name, the Android release string and the device model from Build, read on
 * each property access.
 */
package com.zenvanex.cycomi.features.core

import android.os.Build

internal class DeviceInfo {

    internal val OS: String
        get() = "android"

    internal val OSVersion: String
        get() = Build.VERSION.RELEASE

    internal val deviceModel: String
        get() = Build.MODEL
}
