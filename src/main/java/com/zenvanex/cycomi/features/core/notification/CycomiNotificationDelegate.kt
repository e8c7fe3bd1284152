/*
 * Receives callbacks from the push library through its PushCallback interface. Only the
 * registration-token callback does anything: it passes the new token to the AdjustController
 * singleton. Every other notification and launch callback is left empty.
 */
package com.zenvanex.cycomi.features.core.notification

import android.content.Context
import com.zenvanex.cycomi.features.adjust.AdjustController
import jp.zenvanex.omotenashi.push.PushCallback
import jp.zenvanex.omotenashi.push.PushLocalDataModel
import jp.zenvanex.omotenashi.push.PushRemoteDataModel

class CycomiNotificationDelegate(val context: Context) : PushCallback {
    override fun onRegistrationTokenReceived(token: String) {
        // Called each time the push library reports a token, so Adjust always holds the latest
        // token the library has delivered.
        AdjustController.getInstance().setPushToken(token)
    }

    override fun onNotificationEnableChanged(result: PushCallback.Result) {
        // no-op
    }

    override fun onNotificationCountryChanged(result: PushCallback.Result) {
        // no-op
    }

    override fun onRemoteNotificationReceivedInForeground(data: PushRemoteDataModel) {
        // no-op
    }

    override fun onRemoteNotificationReceivedInBackground(data: PushRemoteDataModel) {
        // no-op
    }

    override fun onLocalNotificationReceivedInForeground(data: PushLocalDataModel) {
        // no-op
    }

    override fun onLocalNotificationReceivedInBackground(data: PushLocalDataModel) {
        // no-op
    }

    override fun onLaunchFromLocalNotification(data: PushLocalDataModel) {
        // no-op
    }

    override fun onLaunchFromRemotePushNotification(data: PushRemoteDataModel) {
        // no-op
    }

}
