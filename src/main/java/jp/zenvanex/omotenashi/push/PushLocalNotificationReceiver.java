/*
 * Shows a local notification when the OS delivers a scheduled broadcast whose extra holds the
 * notification as a JSON string. The receiver first marks the notification as completed, then
 * parses it into a PushLocalDataModel and removes past or duplicate entries. Next it tells the
 * registered PushCallback whether the app is in the foreground. It posts a status-bar notification
 * only when the message is non-empty and the app is in the background, building the tap intent
 * from ConfigModel and NotificationConfig.
 */
package jp.zenvanex.omotenashi.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.zenvanex.omotenashi.NotificationConfig;
import jp.zenvanex.omotenashi.core.OmoteLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PushLocalNotificationReceiver receive broadcast from OS
 * and display notification to user.
 */
public class PushLocalNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        OmoteLog.d("Local Notification Received.");

        // A broadcast without an action is dropped along with null input, because the action is
        // later copied onto the launch intent and passed to completeLocalNotification.
        if (context == null || intent == null || intent.getAction() == null) {
            OmoteLog.d("Received null context or intent.");
            return;
        }

        String bundleString = intent.getStringExtra(PushLocalDataModel.LOCAL_DATA_KEY);
        // With no payload extra the method returns before anything is recorded, so the
        // notification is not marked completed.
        if (bundleString == null) {
            return;
        }

        final NotificationConfig notificationConfig = Push.getNotificationConfig(context);
        // Completion is recorded before the JSON is parsed, so a malformed payload is still
        // counted as completed even though no callback or notification follows.
        PushInternal.completeLocalNotification(context, intent.getAction());
        OmoteLog.d(bundleString);

        try {
            final PushLocalDataModel model = PushLocalDataModel.fromJson(new JSONObject(bundleString));
            PushInternal.removePassedAndSameNotification(context, model);

            // call onLocalNotificationReceivedInBackground or onLocalNotificationReceivedInForeground callback
            boolean isResumed = AppForegroundDetector.isAppForeground(context);
            // The callback runs synchronously inside onReceive, before the silent and foreground
            // checks, so it fires even for notifications that are never shown.
            PushCallback callback = PushInternal.getInstance().getCallback();
            if (callback != null) {
                if (isResumed) {
                    callback.onLocalNotificationReceivedInForeground(model);
                } else {
                    callback.onLocalNotificationReceivedInBackground(model);
                }
            } else {
                OmoteLog.v("PushInternal is not initialized.");
            }

            // don't show local notification if body message is empty
            if (model.getMessage().isEmpty()) {
                OmoteLog.v("A local notification with an empty message is treated as a \"Silent Notification.\"");
                return;
            }

            // don't show local notification if app is foreground
            if (isResumed) {
                return;
            }

            // The launch intent keeps the received action and bundles it with the model data, so
            // the launched activity gets the same identifiers that were scheduled.
            Intent launchIntent = new Intent();
            ConfigModel configModel = new ConfigModel(context);
            launchIntent.setClassName(
                    context.getPackageName(),
                    configModel.getTargetLaunchActivityName(notificationConfig.useIntentProxyActivity()));
            launchIntent.setAction(intent.getAction());
            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            launchIntent.setFlags(configModel.getIntentFlags(notificationConfig.useIntentProxyActivity()));
            launchIntent.putExtras(AppLaunchIntentFactory.createBundleExtra(intent.getAction(), model));

            PushLocalNotifier localNotifier = new PushLocalNotifier(context, model, launchIntent, notificationConfig);
            localNotifier.show(new ConfigModel(context));
        } catch (JSONException e) {
            // A parse failure stops everything after completion: no callback, no cleanup of the
            // matching notification, no display.
            OmoteLog.printStackTrace(e);
        }
    }
}
