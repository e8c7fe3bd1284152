/*
 * Describes how push notifications are set up: importance, channel id and name, a shared icon
 * color, and whether an intent proxy activity is used. Builder gathers these values and resolves a
 * color resource id to a color when it is set. build() passes the values to
 * NotificationConfigProxy. The proxy returns builder values where they were given and otherwise
 * falls back to manifest meta-data read through MetaDataAccessor, then to the interface defaults.
 * The channel name and icon color fallbacks are looked up on each getter call, not at build time.
 */
package jp.zenvanex.omotenashi;

import android.app.NotificationManager;
import android.content.Context;

import androidx.annotation.NonNull;

import jp.zenvanex.omotenashi.core.AppControllerAccessor;
import jp.zenvanex.omotenashi.core.MetaDataAccessor;

public interface NotificationConfig {
    String DEFAULT_NOTIFICATION_CHANNEL_ID = "default";
    String DEFAULT_NOTIFICATION_CHANNEL_NAME = "Default";
    /**
     * 0 doubles as "no color" even though it is also a valid ARGB value (transparent black), so
     * callers rely on hasCommonNotificationIconColor rather than on this value.
     */
    int INVALID_NOTIFICATION_ICON_COLOR = 0;

    int getImportance();

    String getNotificationName();

    String getNotificationChannelId();

    int getCommonNotificationIconColor();

    boolean hasCommonNotificationIconColor();

    boolean useIntentProxyActivity();

    final class Builder {
        private final Context context;

        private NotificationImportance importance = NotificationImportance.DEFAULT;
        /**
         * -1 marks "not set"; getNotificationName treats any value <= 0 the same way.
         */
        private int notificationNameResId = -1;
        private String notificationChannelId = DEFAULT_NOTIFICATION_CHANNEL_ID;
        private int commonNotificationIconColor = INVALID_NOTIFICATION_ICON_COLOR;
        private boolean hasCommonNotificationIconColor = false;
        private boolean useIntentProxyActivity = false;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setImportance(NotificationImportance importance) {
            this.importance = importance;
            return this;
        }

        public Builder setNotificationNameResId(int notificationNameResId) {
            this.notificationNameResId = notificationNameResId;
            return this;
        }

        public Builder setNotificationChannelId(String notificationChannelId) {
            this.notificationChannelId = notificationChannelId;
            return this;
        }

        /**
         * The resource is resolved at once through Context.getColor, so an unknown id throws
         * Resources.NotFoundException here rather than in build().
         */
        public Builder setCommonNotificationIconColorResId(int commonNotificationIconColorResId) {
            commonNotificationIconColor = context.getColor(commonNotificationIconColorResId);
            hasCommonNotificationIconColor = true;
            return this;
        }

        public Builder setCommonNotificationIconColor(int commonNotificationIconColor) {
            this.commonNotificationIconColor = commonNotificationIconColor;
            hasCommonNotificationIconColor = true;
            return this;
        }

        public Builder useIntentProxyActivity(boolean useIntentProxyActivity) {
            this.useIntentProxyActivity = useIntentProxyActivity;
            return this;
        }

        public NotificationConfig build() {
            // Without a color setter, the proxy gets INVALID_NOTIFICATION_ICON_COLOR with the flag
            // false, which sends its getters to the manifest.
            int commonNotificationIconColor = (hasCommonNotificationIconColor
                    ? this.commonNotificationIconColor
                    : NotificationConfig.INVALID_NOTIFICATION_ICON_COLOR);
            // The enum is turned into its NotificationManager int here, so a null importance would
            // throw NullPointerException at this point.
            return new NotificationConfigProxy(context, importance.getImportanceValue(), notificationNameResId,
                    notificationChannelId, commonNotificationIconColor, hasCommonNotificationIconColor, useIntentProxyActivity);
        }

        /**
         * Maps each level one-to-one onto a NotificationManager IMPORTANCE_* constant so callers
         * pass a typed value instead of a raw int.
         */
        public enum NotificationImportance {
            UNSPECIFIED(NotificationManager.IMPORTANCE_UNSPECIFIED),
            NONE(NotificationManager.IMPORTANCE_NONE),
            MIN(NotificationManager.IMPORTANCE_MIN),
            LOW(NotificationManager.IMPORTANCE_LOW),
            DEFAULT(NotificationManager.IMPORTANCE_DEFAULT),
            HIGH(NotificationManager.IMPORTANCE_HIGH),
            MAX(NotificationManager.IMPORTANCE_MAX),;

            private final int importance;

            NotificationImportance(int importance) {
                this.importance = importance;
            }

            public int getImportanceValue() {
                return importance;
            }
        }
    }

    class NotificationConfigProxy implements NotificationConfig {
        private static final String KEY_NOTIFICATION_CHANNEL_NAME = "OMOTENASHI_PUSH_NOTIFICATION_CHANNEL_NAME";
        private static final String KEY_NOTIFICATION_ICON_COLOR = "OMOTENASHI_PUSH_NOTIFICATION_ICON_COLOR";

        @NonNull
        private final Context context;
        /**
         * Created once in the constructor and shared by every meta-data lookup in this proxy.
         */
        private final MetaDataAccessor metaDataAccessor;
        private final int importance;
        private final int notificationNameResId;
        private final String notificationChannelId;
        private final int commonNotificationIconColor;
        private final boolean hasCommonNotificationIconColor;
        private final boolean useIntentProxyActivity;

        NotificationConfigProxy(@NonNull Context context,
                                int importance,
                                int notificationNameResId,
                                String notificationChannelId,
                                int commonNotificationIconColor,
                                boolean hasCommonNotificationIconColor,
                                boolean useIntentProxyActivity) {
            this.context = context;
            this.importance = importance;
            this.notificationNameResId = notificationNameResId;
            this.notificationChannelId = notificationChannelId;
            this.commonNotificationIconColor = commonNotificationIconColor;
            this.hasCommonNotificationIconColor = hasCommonNotificationIconColor;
            this.useIntentProxyActivity = useIntentProxyActivity;
            this.metaDataAccessor = new MetaDataAccessor(new AppControllerAccessor(context));
        }

        /**
         * An Integer is read as a string resource id and resolved; a String is used as is. Any
         * other type, or an absent key, gives null.
         */
        private String getStringFromMetaData(String key) {
            Object value = metaDataAccessor.getObject(key);
            if (value instanceof Integer) {
                return context.getResources().getString((Integer) value);
            } else if (value instanceof String) {
                return (String) value;
            } else {
                return null;
            }
        }

        /**
         * Only an Integer is used, passed to Context.getColor as a color resource id; anything
         * else returns alt.
         */
        private int getColorFromMetaData(String key, int alt) {
            Object value = metaDataAccessor.getObject(key);
            if (value instanceof Integer) {
                return context.getColor((Integer) value);
            } else {
                return alt;
            }
        }

        /**
         * Checks only the type, matching the branch in getColorFromMetaData. It is true exactly
         * when that method would resolve a color from meta-data.
         */
        private boolean hasIntInMetaData(String key) {
            Object value = metaDataAccessor.getObject(key);
            return value instanceof Integer;
        }

        @Override
        public int getImportance() {
            return importance;
        }

        @Override
        public String getNotificationName() {
            // Order of precedence: a builder resource id > 0, then manifest meta-data, then
            // "Default". With id -1 and no meta-data, the result is "Default".
            if (notificationNameResId <= 0) {
                String notificationName = getStringFromMetaData(KEY_NOTIFICATION_CHANNEL_NAME);
                return notificationName != null ? notificationName : DEFAULT_NOTIFICATION_CHANNEL_NAME;
            } else {
                return context.getResources().getString(notificationNameResId);
            }
        }

        @Override
        public String getNotificationChannelId() {
            return notificationChannelId;
        }

        @Override
        public int getCommonNotificationIconColor() {
            // A builder color wins; otherwise meta-data is read on each call, with 0 when none is
            // found.
            if (hasCommonNotificationIconColor) {
                return commonNotificationIconColor;
            } else {
                return getColorFromMetaData(KEY_NOTIFICATION_ICON_COLOR, INVALID_NOTIFICATION_ICON_COLOR);
            }
        }

        @Override
        public boolean hasCommonNotificationIconColor() {
            // Kept in step with getCommonNotificationIconColor, so true means that getter returns
            // a looked-up color rather than the 0 fallback.
            if (hasCommonNotificationIconColor) {
                return true;
            } else {
                return hasIntInMetaData(KEY_NOTIFICATION_ICON_COLOR);
            }
        }

        @Override
        public boolean useIntentProxyActivity() {
            return useIntentProxyActivity;
        }
    }
}
