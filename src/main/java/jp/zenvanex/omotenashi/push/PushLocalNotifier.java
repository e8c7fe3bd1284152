/*
 * Builds and posts one status-bar notification for a local notification model. The constructor
 * wraps the model's title, message, image path, numeric notification ID and tap intent in a
 * NotifierUtility. show then fills a Notification.Builder with icon, colour, title, text,
 * defaults, tap action, big-text style, channel and timestamp, and hands it to
 * NotificationManager.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import jp.zenvanex.omotenashi.NotificationConfig;
import jp.zenvanex.omotenashi.core.OmoteLog;

class PushLocalNotifier {
    private final NotificationConfig _notificationConfig;
    /**
     * Left null when the model's notification ID is not an integer; show then only logs and
     * returns, so no notification appears.
     */
    private NotifierUtility _notifierUtility;

    /**
     * Constructor
     *
     * @param context            Context
     * @param model              PushLocalDataModel
     * @param intent             Intent
     * @param notificationConfig NotificationConfig
     */
    public PushLocalNotifier(Context context, PushLocalDataModel model, Intent intent, NotificationConfig notificationConfig) {
        _notificationConfig = notificationConfig;
        try {
            // The notification ID string must parse as an int, e.g. "42" gives 42; the same ID is
            // passed to NotificationManager.notify, so a later notification with that ID replaces
            // this one.
            _notifierUtility = new NotifierUtility(
                    context,
                    model.getTitle(),
                    model.getMessage(),
                    Integer.parseInt(model.getNotificationId()),
                    model.getImagePath(),
                    intent);
        } catch (NumberFormatException e) {
            OmoteLog.e("Notification ID should be an integer: %s", model.getNotificationId());
        }
    }

    /**
     * Show notification on status bar
     *
     * @param configModel ConfigModel
     */
    public void show(ConfigModel configModel) {
        if (_notifierUtility == null) {
            OmoteLog.e("PushLocalNotifier has not be initialized. (_notifierUtility is null)");
            return;
        }

        // The channel ID goes both to the builder factory and, on API 26 and higher, to
        // setChannelId below.
        Notification.Builder builder = _notifierUtility.createBuilder(_notificationConfig.getNotificationChannelId());

        // set icon
        builder.setSmallIcon(configModel.getNotificationSmallIcon());
        if (_notificationConfig.hasCommonNotificationIconColor()) {
            builder.setColor(_notificationConfig.getCommonNotificationIconColor());
        }
        builder.setTicker(configModel.getNotificationTitle());
        _notifierUtility.setLargeIcon(configModel, builder);
        _notifierUtility.setMessageTitle(configModel, builder);
        builder.setContentText(_notifierUtility.getMessageText());

        // set defaults and auto cancel
        _notifierUtility.setDefaults(configModel, builder);
        // Auto-cancel removes the notification once the user taps it and its content intent fires.
        builder.setAutoCancel(true);

        // set operation when tapped
        _notifierUtility.setContentIntent(builder);

        _notifierUtility.setBigTextStyle(builder);

        // Notification channels exist only from Android O, so setChannelId is called only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(_notificationConfig.getNotificationChannelId());
        }

        builder.setWhen(System.currentTimeMillis());
        builder.setShowWhen(true);

        // notify notification
        notify(builder);
    }


    private void notify(Notification.Builder builder) {
        // Repeats the guard in show so this private step still holds on its own.
        if (_notifierUtility == null) {
            OmoteLog.e("PushRemoteNotifier has not be initialized. (_notifierUtility is null)");
            return;
        }

        // A null manager means the notification is dropped, with only an error logged.
        NotificationManager notificationManager = _notifierUtility.getManager();
        if (notificationManager == null) {
            OmoteLog.e("notificationManager is null");
            return;
        }
        // Use the notification manager to issue the notification.
        notificationManager.notify(_notifierUtility.getNotificationId(), builder.build());
    }
}
