/*
 * Holds one scheduled local notification, read from JSON and unchanged after construction.
 * fromJson reads the label, notification ID, scheduled ID, scheduled-at and message with
 * getString, so a missing one throws JSONException; title, image path, extra, priority and trigger
 * time are optional. fromIntent accepts only intents typed Local, reads the JSON from the
 * EXTRA_KEY extra, and returns null for empty or unparseable data. The parsed JSONObject is kept
 * so the scheduler can put it, unchanged, into the alarm broadcast.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Calendar;

import jp.zenvanex.omotenashi.core.OmoteLog;
import jp.zenvanex.omotenashi.core.SafeJSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PushLocalDataModel {
    /**
     * PushInternal puts the model JSON into the alarm broadcast under this key, while fromIntent
     * reads EXTRA_KEY.
     */
    public static final String LOCAL_DATA_KEY = "LOCAL_DATA_KEY";
    public static final String EXTRA_KEY = "envelop";

    // ローカル通知用のJSONキー
    public static final String LOCAL_DATA_KEY_LABEL = "LOCAL_DATA_KEY_LABEL";
    /**
     * These keys name fields inside the JSON object, not intent extras.
     */
    public static final String LOCAL_DATA_KEY_NOTIFICATION_ID = "LOCAL_DATA_KEY_NOTIFICATION_ID";
    public static final String LOCAL_DATA_KEY_SCHEDULED_ID = "LOCAL_DATA_KEY_SCHEDULED_ID";
    public static final String LOCAL_DATA_KEY_SCHEDULED_AT = "LOCAL_DATA_KEY_SCHEDULED_AT";
    public static final String LOCAL_DATA_KEY_TITLE = "LOCAL_DATA_KEY_TITLE";
    public static final String LOCAL_DATA_KEY_MESSAGE = "LOCAL_DATA_KEY_MESSAGE";
    public static final String LOCAL_DATA_KEY_IMAGE_PATH = "LOCAL_DATA_KEY_IMAGE_PATH";
    public static final String LOCAL_DATA_KEY_EXTRA = "LOCAL_DATA_KEY_EXTRA";

    public static final String LOCAL_DATA_KEY_PRIORITY = "LOCAL_DATA_KEY_PRIORITY";      // ローカル通知：優先度
    public static final String LOCAL_DATA_KEY_WHEN = "LOCAL_DATA_KEY_WHEN";      // ローカル通知：通知時刻

    @NonNull
    private final String _labelId;
    @NonNull
    private final String _notificationId;
    @Nullable
    private final String _scheduledId;
    @NonNull
    private final Calendar _scheduledAt;
    @NonNull
    private final String _messageTitle;
    @NonNull
    private final String _messageText;
    @Nullable
    private final String _imagePath;
    @Nullable
    private final String _extra;
    @NonNull
    private final LocalNotificationPriority _localNotificationPriority;
    /**
     * Alarm trigger time in wall-clock milliseconds, as RTC_WAKEUP uses it; 0 when
     * LOCAL_DATA_KEY_WHEN is absent, which lies in the past, so such an alarm fires at once.
     */
    private final long _timeInMillis;
    /**
     * The object the model was parsed from, stored by reference rather than rebuilt from the
     * fields.
     */
    @NonNull
    private final JSONObject _jsonData;

    private PushLocalDataModel(@NonNull String labelId,
                               @NonNull String notificationId,
                               @Nullable String scheduledId,
                               @NonNull Calendar scheduledAt,
                               @NonNull String messageTitle,
                               @NonNull String messageText,
                               @Nullable String path,
                               @Nullable String extra,
                               @NonNull LocalNotificationPriority priority,
                               long timeInMillis,
                               @NonNull JSONObject jsonData) {
        _labelId = labelId;
        _notificationId = notificationId;
        _scheduledId = scheduledId;
        _scheduledAt = scheduledAt;
        _messageTitle = messageTitle;
        _messageText = messageText;
        _imagePath = path;
        _extra = extra;
        _localNotificationPriority = priority;
        _timeInMillis = timeInMillis;
        _jsonData = jsonData;
    }

    @NonNull
    public static PushLocalDataModel fromJson(@NonNull JSONObject json) throws JSONException {
        String label = json.getString(LOCAL_DATA_KEY_LABEL);
        String id = json.getString(LOCAL_DATA_KEY_NOTIFICATION_ID);
        String scheduleId = json.getString(LOCAL_DATA_KEY_SCHEDULED_ID);
        String rawScheduledAt = json.getString(LOCAL_DATA_KEY_SCHEDULED_AT);
        // Parsed by UtilDataModelHelper and kept apart from the alarm time, which comes from
        // LOCAL_DATA_KEY_WHEN.
        Calendar scheduledAt = UtilDataModelHelper.getCreatedAtFromString(rawScheduledAt);
        String message = json.getString(LOCAL_DATA_KEY_MESSAGE);
        String title = SafeJSONUtil.safeOptString(json, LOCAL_DATA_KEY_TITLE);
        String path = SafeJSONUtil.safeOptString(json, LOCAL_DATA_KEY_IMAGE_PATH);
        String extra = SafeJSONUtil.safeOptString(json, LOCAL_DATA_KEY_EXTRA);
        // A missing priority is passed to PRIORITY_FROM_VALUE as PRIORITY_VALUE_HIGH.
        LocalNotificationPriority priority = LocalNotificationPriority.PRIORITY_FROM_VALUE(json.optInt(LOCAL_DATA_KEY_PRIORITY, LocalNotificationPriority.PRIORITY_VALUE_HIGH));
        long timeInMillis = json.optLong(LOCAL_DATA_KEY_WHEN, 0);
        // Title is passed before message to match the constructor, although the two are read in
        // the opposite order.
        return new PushLocalDataModel(label, id, scheduleId, scheduledAt, title, message, path,
                extra, priority, timeInMillis, json);
    }

    static PushLocalDataModel fromIntent(@NonNull final Intent intent) {
        if (NotificationType.fromIntent(intent) != NotificationType.Type.Local) {
            return null;
        }

        String raw = intent.getStringExtra(EXTRA_KEY);

        if (TextUtils.isEmpty(raw)) {
            OmoteLog.w("Empty local notification data");
            return null;
        }

        PushLocalDataModel data = null;
        try {
            // A parse failure is logged with the raw data and yields null, just as a non-local or
            // empty intent does.
            data = PushLocalDataModel.fromJson(new JSONObject(raw));
        } catch (JSONException e) {
            OmoteLog.w("Invalid local notification data: %s", raw);
        }

        return data;
    }

    @NonNull
    public String getId() {
        // Returns the label, which PushInternal uses as the key for both the alarm action and the
        // pool entry.
        return _labelId;
    }

    @NonNull
    public String getNotificationId() {
        return _notificationId;
    }

    @Nullable
    public String getScheduledId() {
        return _scheduledId;
    }

    @NonNull
    public Calendar getScheduledAt() {
        return _scheduledAt;
    }

    @NonNull
    public String getTitle() {
        return _messageTitle;
    }

    @NonNull
    public String getMessage() {
        return _messageText;
    }

    @Nullable
    public String getImagePath() {
        return _imagePath;
    }

    @Nullable
    public String getExtraString() {
        return _extra;
    }

    public JSONObject getJsonData() {
        return _jsonData;
    }

    @NonNull
    public LocalNotificationPriority getLocalNotificationPriority() {
        return _localNotificationPriority;
    }

    public long getTimeInMillis() {
        return _timeInMillis;
    }
}
