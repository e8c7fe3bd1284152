/*
 * Empty serializable request type for the hide-splash-screen command, with no fields.
 */
package com.zenvanex.cycomi.features.splashScreen

import com.zenvanex.cycomi.features.core.ICommandRequest

import kotlinx.serialization.Serializable

@Serializable
class HideSplashScreenCommandRequest(): ICommandRequest {
}
