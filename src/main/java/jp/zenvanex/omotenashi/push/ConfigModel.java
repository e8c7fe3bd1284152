/*
 * Reads the push-notification settings from the app's manifest meta-data once, in the constructor,
 * into final fields. It hands them out through package-private getters and a few derived values.
 * The constructor builds the MetaDataAccessor before anything else, because every helper it calls
 * reads through that accessor. Construction fails early: a missing small-icon key throws
 * InvalidSettingException, and an unresolvable launch activity throws IllegalStateException.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.List;

import jp.zenvanex.omotenashi.core.AppControllerAccessor;
import jp.zenvanex.omotenashi.core.InvalidSettingException;
import jp.zenvanex.omotenashi.core.MetaDataAccessor;

class ConfigModel {
    /**
     * Manifest meta-data names read by the helpers below; sound, vibrate and lights default to on,
     * and the reschedule flag defaults to off.
     */
    private static final String KEY_LAUNCH_ACTIVITY = "OMOTENASHI_PUSH_LAUNCH_ACTIVITY";
    private static final String KEY_NOTIFICATION_SMALL_ICON = "OMOTENASHI_PUSH_NOTIFICATION_SMALLICON";
    private static final String KEY_NOTIFICATION_LARGE_ICON = "OMOTENASHI_PUSH_NOTIFICATION_LARGEICON";
    private static final String KEY_NOTIFICATION_ENABLE_SOUND = "OMOTENASHI_PUSH_NOTIFICATION_ENABLE_SOUND";
    private static final String KEY_NOTIFICATION_ENABLE_VIBRATE = "OMOTENASHI_PUSH_NOTIFICATION_ENABLE_VIBRATE";
    private static final String KEY_NOTIFICATION_ENABLE_LIGHTS = "OMOTENASHI_PUSH_NOTIFICATION_ENABLE_LIGHTS";
    private static final String KEY_RESCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED = "OMOTENASHI_RESCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED";

    private final MetaDataAccessor mMetaDataAccessor;
    private final String mLaunchActivity;
    private final String mNotificationTitle;
    private final int mNotificationSmallIcon;
    private final int mNotificationLargeIcon;
    private final boolean mNotificationEnableSound;
    private final boolean mNotificationEnableVibrate;
    private final boolean mNotificationEnableLights;
    private final boolean mRescheduleExactAlarmPermissionStateChanged;

    ConfigModel(Context context) {
        AppControllerAccessor accessor = new AppControllerAccessor(context);
        mMetaDataAccessor = new MetaDataAccessor(accessor);

        // The notification title is the app's label as the package manager reports it, not a
        // meta-data value.
        mNotificationTitle = accessor.getPackageManager().getApplicationLabel(accessor.getApplicationInfo()).toString();
        mLaunchActivity = getLaunchActivityNameFromMetaData(accessor.getPackageManager(), context.getPackageName());
        mNotificationSmallIcon = getNotificationSmallIconFromMetaData();
        mNotificationLargeIcon = getNotificationLargeIconFromMetaData(accessor.getApplicationInfo());
        mNotificationEnableSound = getNotificationEnableSoundFromMetaData();
        mNotificationEnableVibrate = getNotificationEnableVibrateFromMetaData();
        mNotificationEnableLights = getNotificationEnableLightsFromMetaData();
        mRescheduleExactAlarmPermissionStateChanged = isRescheduleExactAlarmPermissionStateChangedFromMetaData();
    }

    /**
     * A non-empty meta-data value wins. Otherwise it uses the first CATEGORY_LAUNCHER activity
     * that belongs to this package, in the order queryIntentActivities returns them. Activities of
     * other packages in that result are skipped by the package-name check.
     */
    private String getLaunchActivityNameFromMetaData(PackageManager pm, String packageName) {
        // Read from AndroidManifest.xml
        String launchActivity = mMetaDataAccessor.getString(KEY_LAUNCH_ACTIVITY, "");
        if (!TextUtils.isEmpty(launchActivity)) return launchActivity;

        // Find specified package's Main Launcher Activity
        Intent intentMain = new Intent(Intent.ACTION_MAIN);
        intentMain.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> activities = pm.queryIntentActivities(intentMain, 0);
        for (ResolveInfo resolveInfo : activities) {
            ActivityInfo ai = resolveInfo.activityInfo;
            if (packageName.equals(ai.packageName)) {
                return ai.name;
            }
        }
        // Reached only when there is no meta-data value and no launcher activity in this package,
        // which makes the constructor fail.
        throw new IllegalStateException("Launch activity is not defined.");
    }

    /**
     * Unlike the other settings, which all have defaults, this key must be present or construction
     * fails.
     */
    private int getNotificationSmallIconFromMetaData() {
        // Check KEY_NOTIFICATION_SMALL_ICON exists
        if (!mMetaDataAccessor.containsKey(KEY_NOTIFICATION_SMALL_ICON)) {
            throw new InvalidSettingException(KEY_NOTIFICATION_SMALL_ICON, "is not properly defined in AndroidManifest.xml");
        }
        int iconId = mMetaDataAccessor.getInt(KEY_NOTIFICATION_SMALL_ICON, 0);
        return iconId;
    }

    private int getNotificationLargeIconFromMetaData(ApplicationInfo appInfo) {
        int largeIcon = mMetaDataAccessor.getInt(KEY_NOTIFICATION_LARGE_ICON, 0);
        // Zero is treated as unset, so an absent or zero value falls back to the application's own
        // icon.
        if (largeIcon != 0) return largeIcon;
        // ApplicationInfo#icon is the icon set by the android:icon attribute of the <application> tag.
        return appInfo.icon;
    }

    private boolean getNotificationEnableSoundFromMetaData() {
        return mMetaDataAccessor.getBoolean(KEY_NOTIFICATION_ENABLE_SOUND, true);
    }

    private boolean getNotificationEnableVibrateFromMetaData() {
        return mMetaDataAccessor.getBoolean(KEY_NOTIFICATION_ENABLE_VIBRATE, true);
    }

    private boolean getNotificationEnableLightsFromMetaData() {
        return mMetaDataAccessor.getBoolean(KEY_NOTIFICATION_ENABLE_LIGHTS, true);
    }

    private boolean isRescheduleExactAlarmPermissionStateChangedFromMetaData() {
        return mMetaDataAccessor.getBoolean(KEY_RESCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED, false);
    }

    String getLaunchActivityName() {
        return mLaunchActivity;
    }

    String getNotificationTitle() {
        return mNotificationTitle;
    }

    int getNotificationSmallIcon() {
        return mNotificationSmallIcon;
    }

    int getNotificationLargeIcon() {
        return mNotificationLargeIcon;
    }

    /**
     * Starts from all three default bits and clears each one whose setting is off. With sound
     * disabled and the rest enabled, 1|2|4 = 7 becomes 7 & ~1 = 6, that is DEFAULT_VIBRATE |
     * DEFAULT_LIGHTS.
     */
    int getDefaultNotificationOptions() {
        int flags = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;
        if (!mNotificationEnableSound) {
            flags &= ~Notification.DEFAULT_SOUND;
        }
        if (!mNotificationEnableVibrate) {
            flags &= ~Notification.DEFAULT_VIBRATE;
        }
        if (!mNotificationEnableLights) {
            flags &= ~Notification.DEFAULT_LIGHTS;
        }
        return flags;
    }

    // AppLauncherActivityを経由する場合はそのクラス名、そうでなければ起動用Activity名を返す
    String getTargetLaunchActivityName(boolean useAppLauncherActivity) {
        return useAppLauncherActivity ? AppLauncherActivity.class.getCanonicalName() :
                getLaunchActivityName();
    }

    // SCHEDULE_EXACT_ALARM権限が取得状態が変化時にローカル通知のalarmの再設定するかの設定
    boolean isRescheduleExactAlarmPermissionStateChanged() {
        return mRescheduleExactAlarmPermissionStateChanged;
    }

    /**
     * Both variants include CLEAR_TOP and SINGLE_TOP, so an already running target is brought
     * forward and the activities above it are removed; only the relay variant adds NEW_TASK.
     */
    int getIntentFlags(boolean useAppLauncherActivity) {
        return useAppLauncherActivity ? Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP :
            Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
    }
}
