package jp.zenvanex.omotenashi.plain;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseOptions;

import java.util.Calendar;

import jp.zenvanex.omotenashi.core.Omotenashi;
import jp.zenvanex.omotenashi.push.LocalNotificationPriority;
import jp.zenvanex.omotenashi.push.Push;
import jp.zenvanex.omotenashi.push.PushCallback;
import jp.zenvanex.omotenashi.push.PushLocalDataModel;
import jp.zenvanex.omotenashi.push.PushRemoteDataModel;

/**
 * Entry point class for push function.
 */
@SuppressWarnings("unused")
public class OmotenashiPush {
    /**
     * The request code for post notification.
     */
    public static final int PERMISSIONS_REQUEST_CODE_POST_NOTIFICATION = 101;

    /**
     * Hidden constructor.
     */
    private OmotenashiPush() {
    }

    /**
     * Initializes the object.
     *
     * @param context  context
     * @param firebaseOptions FirebaseOptions
     * @param callback PushCallback
     */
    public static synchronized void initialize(final Context context,
                                               final FirebaseOptions firebaseOptions,
                                               final PushCallback callback) {
        // OmotenashiBase must be initialized first. Otherwise this throws instead of warning,
        // unlike the OmotenashiBase calls.
        Omotenashi omotenashi = OmotenashiBase.getCore();
        if (omotenashi == null) {
            throw new IllegalStateException("OmotenashiBase should be initialized before OmotenashiPush.");
        }

        Push.initialize(context, firebaseOptions, callback, omotenashi);
    }

    /**
     * Whether exact alarms can be scheduled.
     */
    public static boolean canScheduleExactAlarms(final Context context){
        return Push.canScheduleExactAlarms(context);
    }

    /**
     * Sets an push enabled.
     */
    public static void setNotificationsEnabled(final Context context, final boolean pushEnabled) {
        Push.setNotificationsEnabled(context, pushEnabled);
    }

    /**
     * Sends setting flag of enable push.
     */
    public static void sendIsEnablePush(final boolean isEnablePush) {
        // Posted to the main thread, so it runs after this method returns, not on the caller's
        // thread.
        new Handler(Looper.getMainLooper()).post(() -> Push.sendIsEnablePush(isEnablePush));
    }

    /**
     * Sends a user id and a push token.
     *
     * @param userId any user id
     * @param token  the push token
     */
    public static void sendUidAndToken(final String userId, final String token) {
        // Posted to the main thread like sendIsEnablePush. The push call runs later, in posting
        // order.
        new Handler(Looper.getMainLooper()).post(() -> Push.sendUidAndToken(userId, token));
    }

    /**
     * Set country.
     *
     * @param country country
     */
    public static void updateCountry(String country) {
        // Runs synchronously on the caller's thread, unlike the send methods.
        Push.updateCountry(country);
    }

    /**
     * Determines whether remote notifications are enabled for this application.
     */
    public static boolean isNotificationsEnabled(final Context context) {
        return Push.isRemoteNotificationEnabled(context);
    }

    /**
     * Schedule for local push.
     *
     * @param context         context
     * @param pushTitle       title
     * @param pushMessage     message
     * @param delayMsec       schedule after delay msec
     * @param labelId         label identifier, which cancelLocalNotification takes
     * @param priority        notification priority
     * @param notificationId  notification identifier
     * @param imagePath       file path for the image
     * @param extra           some additional string
     */
    public static void scheduleLocalNotificationByMsec(
            final Context context, final String pushTitle, final String pushMessage,
            final long delayMsec,
            final String labelId, final LocalNotificationPriority priority, final int notificationId,
            final String imagePath, final String extra) {
        // The delay counts from the current time when this method is called.
        Calendar calendar = Calendar.getInstance();
        // Truncated to whole seconds: 1999 ms gives 1 s, and anything under 1000 ms schedules for
        // now. A negative delay moves the time into the past, so -1500 ms gives -1 s.
        calendar.add(Calendar.SECOND, (int) (delayMsec / 1000L));

        Push.scheduleLocalNotification(
                context, pushTitle, pushMessage,
                calendar, labelId, priority, notificationId, imagePath, extra);
    }

    /**
     * Schedule for local push.
     *
     * @param context         context
     * @param pushTitle       title
     * @param pushMessage     message
     * @param date            schedule about date
     * @param labelId         label identifier, which cancelLocalNotification takes
     * @param priority        notification priority
     * @param notificationId  notification identifier
     * @param imagePath       file path for the image
     * @param extra           some additional string
     */
    public static void scheduleLocalNotification(
            final Context context, final String pushTitle, final String pushMessage,
            final Calendar date, final String labelId, final LocalNotificationPriority priority,
            final int notificationId, final String imagePath, final String extra) {
        Push.scheduleLocalNotification(context, pushTitle, pushMessage, date, labelId, priority, notificationId, imagePath, extra);
    }

    /**
     * Cancel schedule.
     *
     * @param context context
     * @param labelId label identifier given when scheduling
     * @return result of the cancellation
     */
    public static boolean cancelLocalNotification(final Context context, final String labelId) {
        return Push.cancelLocalNotification(context, labelId);
    }

    /**
     * Cancel all schedules.
     *
     * @param context context
     */
    public static void cancelAllLocalNotification(final Context context) {
        Push.cancelAllLocalNotification(context);
    }

    /**
     * Removes all active apps notifications.
     *
     * @param context context
     */
    public static void removeAllDeliveredNotifications(final Context context) {
        Push.removeAllDeliveredNotifications(context);
    }

    /**
     * Reschedules local notifications.
     *
     * @param context context
     */
    public static void rescheduleLocalNotification(final Context context) {
        Push.rescheduleLocalNotification(context);
    }

    /**
     * COGNITIKからFCMを経由して送られてきた場合に必要となるデータのModel化
     *
     * @param intent main activity's intent
     * @return PushModel
     */
    public static PushRemoteDataModel getRemoteNotificationData(final Intent intent) {
        return Push.getRemoteNotificationData(intent);
    }

    /**
     * COGNITIKからLocal Notificationとして送られてきた場合に必要となるデータのModel化
     *
     * @param intent main activity's intent
     * @return PushModel
     */
    public static PushLocalDataModel getLocalNotificationData(final Intent intent) {
        return Push.getLocalNotificationData(intent);
    }

    /**
     * 通知を受け取ったかを判定する (From Omotenashi or Firebase)
     *
     * @param activity current activity
     */
    public static void processIntent(final Context activity) {
        Push.processIntent(activity);
    }

    /**
     * 通知を受け取ったかを判定する (From Omotenashi or Firebase)
     *
     * @param activity current activity
     * @param intent   new intent on onNewIntent
     */
    public static void processIntent(final Context activity, final Intent intent) {
        Push.processIntent(activity, intent);
    }

    /**
     * Navigate to the setting screen which allows setting alarms and reminders.
     *
     * @param context The context to launch the activity from.
     */
    public static void openExactAlarmSettings(Context context){
        Push.openExactAlarmSettings(context);
    }

    /**
     * Get targetSdkVersion.
     *
     * @return targetSdkVersion
     */
    public static int getTargetSdkVersion(final Context context) throws IllegalStateException {
        return Push.getTargetSdkVersion(context);
    }

    /**
     * Fetches the current authorization status of the app.
     *
     * @param context context
     * @return true if notifications are authorized
     */
    public static boolean isNotificationAuthorized(final Context context) {
        return Push.isNotificationAuthorized(context);
    }

    /**
     * Requests the post notification permission on Android 13 or later.
     *
     * @param activity Activity for requesting permissions from the user.
     */
    public static void requestPermission(final Activity activity) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU). On older
        // versions nothing is requested and no permission result is delivered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        final String[] permissions = {
                Manifest.permission.POST_NOTIFICATIONS,
        };

        // Always requested on the UI thread. The answer arrives later in the activity's
        // onRequestPermissionsResult with PERMISSIONS_REQUEST_CODE_POST_NOTIFICATION.
        activity.runOnUiThread(() -> activity.requestPermissions(permissions, PERMISSIONS_REQUEST_CODE_POST_NOTIFICATION));
    }
}
