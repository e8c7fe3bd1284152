package com.zenvanex.cycomi

import android.app.Application
import com.zenvanex.cycomi.features.adjust.AdjustController
import com.zenvanex.cycomi.features.core.ClientLogger
import com.zenvanex.cycomi.features.core.notification.NotificationRegister

/**
 * The app's entry point: starts the logger, Adjust and the push notifications.
 */
class CycomiApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ClientLogger.initialize(this)
        AdjustController.create(this)
        AdjustController.getInstance().initSdk()
        NotificationRegister.create(this).initialize()
    }
}
