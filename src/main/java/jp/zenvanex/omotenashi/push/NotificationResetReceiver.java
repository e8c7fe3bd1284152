/*
 * Listens for system broadcasts after which alarms may need setting again: boot, time, time zone
 * and date changes, an install or replacement of this app, and, from Android 12, a change to the
 * exact-alarm permission. On a match it calls PushInternal.rescheduleLocalNotification to rebuild
 * the scheduled local notifications. onReceive logs the action and leaves the decision to
 * doesActionNeedToReRegister, which tests the permission action first, then the plain actions,
 * then the package actions.
 */
package jp.zenvanex.omotenashi.push;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.zenvanex.omotenashi.core.OmoteLog;

@SuppressWarnings("checkstyle:AbbreviationAsWordInName")
public class NotificationResetReceiver extends BroadcastReceiver {

    /**
     * The system creates a receiver declared in the manifest through a public no-argument
     * constructor.
     */
    public NotificationResetReceiver() {
        super();
    }

    /**
     * These actions cause a reschedule whatever data the intent carries.
     */
    private static final List<String> _actionsList = Collections.unmodifiableList(Arrays.asList(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_DATE_CHANGED));

    private static final List<String> _packageActionsList = Collections.unmodifiableList(Arrays.asList(
            Intent.ACTION_PACKAGE_ADDED,
            Intent.ACTION_PACKAGE_REPLACED,
            Intent.ACTION_MY_PACKAGE_REPLACED));

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // A null or empty action is only logged and never causes a reschedule.
        if (TextUtils.isEmpty(action)) {
            OmoteLog.d("Received broadcast: Empty");
        } else {
            OmoteLog.d("Received broadcast:" + action);
            if (doesActionNeedToReRegister(action, context, intent)) {
                PushInternal.rescheduleLocalNotification(context);
            }
        }
    }

    private boolean doesActionNeedToReRegister(String action, Context context, Intent intent) {
        // The exact-alarm permission action exists only from API 31, so it is tested only on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (TextUtils.equals(action, AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED)) {
                OmoteLog.d("ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED");
                return true;
            }
        }
        for (String str : _actionsList) {
            if (TextUtils.equals(str, action)) {
                return true;
            }
        }

        // A package event counts only when the package named in its data URI ("package:<name>")
        // is this app; MY_PACKAGE_REPLACED has no data, as only the replaced app receives it. A
        // missing or empty name returns false at once, without checking the remaining actions.
        for (String str : _packageActionsList) {
            if (TextUtils.equals(str, action)) {
                String packageName = Intent.ACTION_MY_PACKAGE_REPLACED.equals(action) ? context.getPackageName()
                        : intent.getData() == null ? null : intent.getData().getSchemeSpecificPart();
                if (TextUtils.isEmpty(packageName)) {
                    return false;
                }

                // A package event for another app leaves the loop with no match, so the method
                // ends by returning false.
                if (TextUtils.equals(packageName, context.getPackageName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
