/*
 * Stores push settings in two private SharedPreferences files. One file is named after the app
 * package and records whether exact alarms could be scheduled at the last check. The other, a
 * separately named file, holds the notifications-enabled flag, which defaults to true.
 * isNeedToReScheduleLocalNotification compares the stored exact-alarm flag with the current
 * permission to spot when access has just been granted.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * SharedPreferences operator for Push function
 */
class PushPreference {

    /**
     * Holds whether exact alarms were allowed when setLastCanExactAlarm last ran; it is absent
     * until the first write.
     */
    private static final String KEY_LAST_CAN_EXACT_ALARM = "OMOTENASHI_LAST_CAN_EXACT_ALARM";

    private PushPreference() {
    }

    /**
     * Returns true only on Android S and higher when the stored flag is false and exact alarms are
     * allowed now. Example: stored false, now allowed, gives true; stored true or absent gives
     * false.
     */
    public static boolean isNeedToReScheduleLocalNotification(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false;
        }

        return !getLastCanExactAlarm(context) && Push.canScheduleExactAlarms(context);
    }

    private static boolean getLastCanExactAlarm(Context context) {
        SharedPreferences prefs = getAppSharedPreferences(context);
        // The default of true means a device with no stored value never reports a need to
        // reschedule until a false has been written.
        return prefs.getBoolean(KEY_LAST_CAN_EXACT_ALARM,true);
    }

    public static void setLastCanExactAlarm(Context context) {
        getAppSharedPreferences(context).edit()
                .putBoolean(KEY_LAST_CAN_EXACT_ALARM, Push.canScheduleExactAlarms(context))
                .apply();
    }

    /**
     * Writing false, not removing the key, makes the next check return true as soon as exact
     * alarms are allowed.
     */
    public static void deleteLastCanExactAlarm(Context context) {
        getAppSharedPreferences(context).edit()
                .putBoolean(KEY_LAST_CAN_EXACT_ALARM, false)
                .apply();
    }

    private static SharedPreferences getAppSharedPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }


    // Fello Push SharedPreferences

    private static final String PREFERENCES_NAME_FELLO = "com_unicon_ltd_konect_sdk_push";
    /**
     * Read with a default of true, so notifications count as enabled until
     * setNotificationsEnabled(context, false) is called.
     */
    private static final String KEY_NOTIFICATIONS_ENABLED = "notificationsEnabled";

    /**
     * Save flag (enable/disable)
     *
     * @param context Context
     * @param enable  boolean
     */
    public static void setNotificationsEnabled(Context context, boolean enable) {
        getFelloSharedPreferences(context).edit()
                .putBoolean(KEY_NOTIFICATIONS_ENABLED, enable)
                .apply();
    }

    /**
     * Return flag (enable/disable)
     *
     * @param context Context
     * @return boolean
     */
    public static boolean isNotificationsEnabled(Context context) {
        return getFelloSharedPreferences(context).getBoolean(KEY_NOTIFICATIONS_ENABLED, true);
    }


    /**
     * Return Fello settings data
     *
     * @param context Context
     * @return SharedPreferences
     */
    private static SharedPreferences getFelloSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME_FELLO, Context.MODE_PRIVATE);
    }
}
