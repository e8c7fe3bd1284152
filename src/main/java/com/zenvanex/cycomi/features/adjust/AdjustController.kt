/*
 * Wraps the Adjust SDK behind a process-wide singleton. create stores the Application once, and
 * initSdk, setPushToken and the fetch methods later read it through instance.app, so create must
 * run first. Each SDK call is recorded through ClientLogger, with tokens and identifiers masked.
 * The two fetch methods turn Adjust's callback lookups, routed through the swappable AdjustApi,
 * into suspending calls that run on the given dispatcher and give up after ten seconds.
 */
package com.zenvanex.cycomi.features.adjust

import android.app.Application
import android.content.Context
import android.net.Uri

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustDeeplink
import com.adjust.sdk.LogLevel
import com.zenvanex.cycomi.features.core.AppInfo
import com.zenvanex.cycomi.features.core.ClientLogger
import com.zenvanex.cycomi.features.core.Target
import com.zenvanex.cycomi.features.core.utils.EncodableDictionary

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal class AdjustController(
    private val api: AdjustApi = RealAdjustApi(),
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) {

    companion object {

        /**
         * Written under the companion's lock and volatile so other threads see the assigned
         * controller; reading it before create or createForTest throws
         * UninitializedPropertyAccessException.
         */
        @Volatile
        lateinit var instance: AdjustController
            private set

        /**
         * Exposed to Java as requireInstance, and it throws the same way when no instance exists
         * yet.
         */
        @JvmName("requireInstance")
        fun getInstance(): AdjustController = instance

        @Synchronized
        fun create(
            application: Application,
            api: AdjustApi = RealAdjustApi(),
            dispatcher: CoroutineDispatcher = Dispatchers.IO
        ) {
            // Only the first call takes effect; later calls keep the existing controller and
            // ignore their application, api and dispatcher arguments.
            if (::instance.isInitialized) {
                return
            }

            instance = AdjustController(api, dispatcher).apply {
                app = application
            }
        }

        /**
         * Unlike create, this always replaces the current instance, so a test can swap in a fake
         * AdjustApi or dispatcher.
         */
        @Synchronized
        internal fun createForTest(
            application: Application,
            api: AdjustApi,
            dispatcher: CoroutineDispatcher = Dispatchers.IO
        ) {
            instance = AdjustController(api, dispatcher).apply {
                app = application
            }
        }
    }

    /**
     * Set inside apply in create or createForTest before the instance is assigned.
     */
    lateinit var app: Application

    fun initSdk() {
        val appToken = AppInfo.adjustAppToken

        var adjustConfig = AdjustConfig(instance.app, appToken, AdjustConfig.ENVIRONMENT_PRODUCTION)
        // Any value not listed here leaves the SDK's own default log level in place.
        when (AppInfo.adjustLogLevel) {
            "suppress" -> adjustConfig.setLogLevel(LogLevel.SUPPRESS)
            "assert" -> adjustConfig.setLogLevel(LogLevel.ASSERT)
            "info" -> adjustConfig.setLogLevel(LogLevel.INFO)
            "warn" -> adjustConfig.setLogLevel(LogLevel.WARN)
            "debug" -> adjustConfig.setLogLevel(LogLevel.DEBUG)
            "error" -> adjustConfig.setLogLevel(LogLevel.ERROR)
            "verbose" -> adjustConfig.setLogLevel(LogLevel.VERBOSE)
        }

        // The link is logged before the check, so links that are refused still appear in the log.
        adjustConfig.setOnDeferredDeeplinkResponseListener {
            ClientLogger.callbackCalled(Target.ADJUST, "Adjust.initSdk()#setOnDeferredDeeplinkResponseListener", EncodableDictionary()
                .add("deeplink", it.toString()))
            // Returning true lets the SDK open the deferred deep link
            it.toString().contains("cycomics")
        }

        Adjust.initSdk(adjustConfig)

        // The config is logged only as a mask, never its contents.
        ClientLogger.apiCalled(Target.ADJUST, "Adjust.initSdk()", EncodableDictionary()
            .add("AdjustConfig", ClientLogger.MASK))
    }

    fun setPushToken(token: String) {
        Adjust.setPushToken(token, instance.app)

        ClientLogger.apiCalled(Target.ADJUST, "Adjust.setPushToken()", EncodableDictionary()
            .add("pushToken", ClientLogger.MASK))
    }

    suspend fun sendProcess(uri: Uri, applicationContext: Context) {
        val adjustDeeplink = AdjustDeeplink(uri)
        Adjust.processDeeplink(adjustDeeplink, applicationContext)

        // Unlike the tokens and IDs elsewhere, the deep link's string form is logged unmasked.
        ClientLogger.apiCalled(Target.ADJUST, "Adjust.processDeeplink()", EncodableDictionary()
            .add("adjustDeeplink", adjustDeeplink.toString()))
    }

    /**
     * Returns whatever the SDK hands the callback, possibly null; if no callback arrives within
     * 10000 ms, withTimeout throws TimeoutCancellationException instead.
     */
    suspend fun fetchAdid(): String? =
        withTimeout(10000) {
            withContext(dispatcher) {
                // Stays suspended until the callback resumes it. The apiCalled log runs after the
                // request is issued, so it follows the callback log if the callback runs
                // synchronously.
                suspendCancellableCoroutine { continuation ->
                    api.getAdid {
                        ClientLogger.callbackCalled(Target.ADJUST, "Adjust.getAdid()", EncodableDictionary()
                            .add("adid", ClientLogger.MASK))
                        continuation.resume(it)
                    }

                    ClientLogger.apiCalled(Target.ADJUST, "Adjust.getAdid()")
                }
            }
        }

    /**
     * Same suspension and timeout as fetchAdid, but asks for the Google advertising ID with the
     * stored Application as context.
     */
    suspend fun fetchAdvertisementId(): String? =
        withTimeout(10000) {
            withContext(dispatcher) {
                suspendCancellableCoroutine { continuation ->
                    api.getGoogleAdId(instance.app) {
                        ClientLogger.callbackCalled(Target.ADJUST, "Adjust.getGoogleAdId()", EncodableDictionary()
                            .add("googleAdId", ClientLogger.MASK))
                        continuation.resume(it)
                    }

                    ClientLogger.apiCalled(Target.ADJUST, "Adjust.getGoogleAdId()")
                }
            }
        }
}
