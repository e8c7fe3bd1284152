/*
 * Builds and posts a status-bar notification for a remote push model. The constructor wraps the
 * title, message, integer notification ID and tap intent in a NotifierUtility, with no local image
 * path. show sets icon, colour, title, text, category, defaults, auto-cancel and tap action.
 * notify sets the channel, then either downloads the large image and posts with big-picture style,
 * or posts at once with big-text style and a timestamp.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import jp.zenvanex.omotenashi.NotificationConfig;
import jp.zenvanex.omotenashi.core.OmoteLog;

class PushRemoteNotifier {
    private final NotificationConfig _notificationConfig;
    private NotifierUtility _notifierUtility;
    /**
     * Kept so notify can read the category and large image URL after construction.
     */
    private final PushRemoteDataModel _model;

    /**
     * Constructor
     *
     * @param context            Context
     * @param model              PushRemoteDataModel (JSON data from server)
     * @param intent             Intent for Activity when tapped on Push message
     * @param notificationConfig NotificationConfig
     */
    public PushRemoteNotifier(Context context, PushRemoteDataModel model, Intent intent, NotificationConfig notificationConfig) {

        _model = model;
        _notificationConfig = notificationConfig;
        try {
            // A non-integer notification_id leaves the utility null, so show logs and posts
            // nothing.
            _notifierUtility = new NotifierUtility(
                    context,
                    model.getTitle(),
                    model.getMessage(),
                    Integer.parseInt(model.getNotificationId()),
                    null,
                    intent);
        } catch (NumberFormatException e) {
            OmoteLog.e("Notification ID should be an integer: %s", model.getNotificationId());
        }
    }

    /**
     * Show notification to user
     *
     * @param configModel ConfigModel
     */
    public void show(ConfigModel configModel) {
        if (_notifierUtility == null) {
            OmoteLog.e("PushRemoteNotifier has not be initialized. (_notifierUtility is null)");
            return;
        }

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

        // set category, priority, defaults and auto cancel
        setCategory(_model, builder);
        setPriority(_model, builder);
        _notifierUtility.setDefaults(configModel, builder);
        builder.setAutoCancel(true);

        // set operation when tapped
        _notifierUtility.setContentIntent(builder);

        // notify notification
        notify(builder, _model);
    }

    private int getPriorityValue(PushRemoteDataModel.PriorityType type) {
        return 0;
    }

    private void setPriority(PushRemoteDataModel model, Notification.Builder builder) {
        return;
    }

    /**
     * Maps the model enum to the platform category strings, returning null when there is nothing
     * to set.
     */
    private String getCategoryValue(PushRemoteDataModel.CategoryType type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case PROMO:
                return Notification.CATEGORY_PROMO;
            case SOCIAL:
                return Notification.CATEGORY_SOCIAL;
            default:
                return null;
        }
    }

    private void setCategory(PushRemoteDataModel model, Notification.Builder builder) {
        String category = getCategoryValue(model.getCategory());
        if (category != null) {
            builder.setCategory(category);
        }
    }

    private void notify(Notification.Builder builder, PushRemoteDataModel model) {
        if (_notifierUtility == null) {
            OmoteLog.e("PushRemoteNotifier has not be initialized. (_notifierUtility is null)");
            return;
        }

        NotificationManager notificationManager = _notifierUtility.getManager();
        if (notificationManager == null) {
            OmoteLog.e("NotificationManager has not be initialized. (notificationManager is null)");
            return;
        }

        // The channel is set here rather than in show, before either posting path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(_notificationConfig.getNotificationChannelId());
        }

        // With a large image URL, the notification is posted only after the download completes,
        // not before notify returns.
        if (model.getLargeImageUrl() != null) {
            // The loader posts its callback to the main looper, so the builder is finished and
            // posted on the main thread; the bitmap may be null if the download or decode failed.
            final UtilImageLoader loader = new UtilImageLoader(imageBitmap -> {
                _notifierUtility.setBigPictureStyle(builder, imageBitmap);
                // Use the notification manager to issue the notification.
                notificationManager.notify(_notifierUtility.getNotificationId(), builder.build());
            });
            loader.loadAsync(model.getLargeImageUrl());
        } else {
            // The text-only path uses big-text style and stamps the current time.
            _notifierUtility.setBigTextStyle(builder);
            builder.setWhen(System.currentTimeMillis());
            builder.setShowWhen(true);

            // Use the notification manager to issue the notification.
            notificationManager.notify(_notifierUtility.getNotificationId(), builder.build());
        }
    }
}
