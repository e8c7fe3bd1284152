package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.FirebaseOptions;
import com.safedk.android.utils.Logger;

import java.util.Calendar;

import jp.zenvanex.omotenashi.NotificationConfig;
import jp.zenvanex.omotenashi.core.NotificationStatus;
import jp.zenvanex.omotenashi.core.Omotenashi;

/**
 * This is the public entry point. Every method forwards to PushInternal, either to its singleton
 * or to its static helpers.
 */
public class Push {

    /**
     * Initialize Push API
     *
     * @param context current context
     * @param firebaseOptions firebase project options.
     * @param pushCallback push api callback
     * @param omotenashi instance
     */
    public static void initialize(@NonNull Context context,
                                  @NonNull FirebaseOptions firebaseOptions,
                                  @NonNull PushCallback pushCallback,
                                  Omotenashi omotenashi) {
        PushInternal.getInstance().initialize(
                context,
                firebaseOptions,
                pushCallback,
                omotenashi);
    }

    @Nullable
    public static NotificationConfig getNotificationConfig(@NonNull Context context) {
        return PushInternal.getInstance().getNotificationConfig(context);
    }

    public static void resetOmotenashi(@NonNull Omotenashi omotenashi) {
        PushInternal.resetOmotenashi(omotenashi);
    }

    /**
     * @return the initialized status.
     */
    public static InitializedStatus getInitializedStatus() {
        return PushInternal.getInstance().getInitializedStatus();
    }

    public static boolean canScheduleExactAlarms(@NonNull Context context) {
        return PushInternal.canScheduleExactAlarms(context);
    }

    /**
     * @param context the context
     * @param isEnable true: enable, false: disable
     */
    public static void setNotificationsEnabled(@NonNull final Context context, final boolean isEnable) {
        PushInternal.getInstance().setNotificationsEnabled(context, isEnable);
    }

    /**
     * @param context the context
     * @return true:enable, false:disable
     */
    public static boolean isRemoteNotificationEnabled(@NonNull Context context) {
        return PushInternal.getInstance().isRemoteNotificationEnabled(context);
    }

    public static void startPush(@NonNull String uid) {
        PushInternal.getInstance().startPush(uid);
    }

    /**
     * Set country Id.
     *
     * @param countryId country id
     */
    public static void updateCountry(@NonNull String countryId) {
        PushInternal.getInstance().updateCountry(countryId);
    }

    /**
     * @param isEnable true: enable, false: disable
     */
    public static void sendIsEnablePush(final boolean isEnable) {
        PushInternal.getInstance().sendIsEnablePush(isEnable);
    }

    /**
     * Register uid and push token.
     */
    public static void sendUidAndToken(@NonNull String uid, @NonNull String pushToken) {
        PushInternal.getInstance().sendUidAndToken(uid, pushToken);
    }

    /**
     * Schedule a local notification.
     *  @param context The context of the application.
     * @param title Notification title.
     * @param message Notification message.
     * @param delayTimeMillis Delay time in milliseconds.
     * @param labelId Label identifier.
     * @param priority a notification priority.
     * @param notificationId a notification identifier
     * @param imagePath file path for the image
     * @param extra some additional string
     */
    public static void scheduleLocalNotification(@NonNull Context context,
                                                 @NonNull String title,
                                                 String message,
                                                 long delayTimeMillis,
                                                 @NonNull String labelId,
                                                 LocalNotificationPriority priority,
                                                 int notificationId,
                                                 String imagePath,
                                                 String extra) {
        // The delay is truncated to whole seconds and added to the current time. For example, 1500
        // ms schedules one second from now, and anything under 1000 ms uses the current time.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, (int) (delayTimeMillis / 1000));
        PushInternal.scheduleLocalNotification(
                context,
                title, message,
                calendar,
                labelId, priority, notificationId,
                imagePath, extra);
    }

    /**
     * This is the absolute-time variant. The given Calendar is handed on unchanged.
     */
    public static void scheduleLocalNotification(@NonNull Context context,
                                                 @NonNull String title,
                                                 String message,
                                                 @NonNull Calendar when,
                                                 @NonNull String labelId,
                                                 LocalNotificationPriority priority,
                                                 int notificationId,
                                                 String imagePath,
                                                 String extra) {
        PushInternal.scheduleLocalNotification(context, title, message,
                                    when, labelId, priority, notificationId, imagePath, extra);
    }

    /**
     * Cancel a local notification.
     *
     * @param context The context of the application.
     * @param labelId Label identifier.
     */
    public static boolean cancelLocalNotification(@NonNull Context context,
                                                  @NonNull String labelId) {
        return PushInternal.cancelLocalNotification(context, labelId);
    }

    public static void cancelAllLocalNotification(@NonNull Context context) {
        PushInternal.cancelAllLocalNotification(context);
    }

    public static void removeAllDeliveredNotifications(@NonNull Context context) {
        PushInternal.removeAllDeliveredNotifications(context);
    }

    /**
     * Analyze an intent extra and pass the data to the callback function.
     *
     * @param context The context of the application.
     */
    public static void processIntent(@NonNull Context context) {
        PushInternal.getInstance().processIntent(context);
    }

    public static void processIntent(@NonNull Context context, Intent intent) {
        PushInternal.getInstance().processIntent(context, intent);
    }

    @Nullable
    public static PushRemoteDataModel getRemoteNotificationData(@NonNull Intent intent) {
        return PushRemoteDataModel.fromIntent(intent);
    }

    @Nullable
    public static PushLocalDataModel getLocalNotificationData(@NonNull Intent intent) {
        return PushLocalDataModel.fromIntent(intent);
    }

    /**
     * Reschedule the local notifications.
     *
     * @param context The context of the application.
     */
    public static void rescheduleLocalNotification(@NonNull Context context) {
        PushInternal.rescheduleLocalNotification(context);
    }

    public static String getLocalNotificationDescription(@NonNull Context context) {
        return PushInternal.getLocalNotificationDescription(context);
    }

    /**
     * Start a Settings activity to set exact alarm permissions.
     * @param context current context
     */
    public static void openExactAlarmSettings(@NonNull Context context) {
        // 31 is API S. The settings action exists only from there, so older versions return
        // without doing anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        // NEW_TASK lets this start from a context that is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        safedk_Context_startActivity(context, intent);
    }

    public static int getTargetSdkVersion(@NonNull Context context)
            throws IllegalStateException {
        return PushInternal.getTargetSdkVersion(context);
    }

    /**
     * Only AUTHORIZED returns true. Every other status returns false.
     */
    public static boolean isNotificationAuthorized(@NonNull Context context) {
        return NotificationStatus.getCurrentStatus(context) == NotificationStatus.AUTHORIZED;
    }

    /**
     * This wrapper logs the startActivity call before making it. A null intent is ignored instead
     * of being passed on.
     */
    public static void safedk_Context_startActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }

        context.startActivity(intent);
    }

}
