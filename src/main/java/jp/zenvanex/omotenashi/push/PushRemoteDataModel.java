/*
 * Turns a remote push payload into an immutable model. The payload must hold a "message" object
 * with id, notification_id and message. An optional "v2" object supplies priority, category and
 * large image URL, and an optional "extra" object carries custom fields. fromIntent first checks
 * that the intent is a remote notification, reads the JSON string stored under EXTRA_KEY, and
 * returns null instead of throwing on empty or invalid data. The nested PriorityType and
 * CategoryType enums map the payload's lowercase strings to constants.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Intent;
import android.text.TextUtils;

import java.util.Calendar;

import jp.zenvanex.omotenashi.core.OmoteLog;
import jp.zenvanex.omotenashi.core.SafeJSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * model for Push notification setting (include message and image resource)
 */
public class PushRemoteDataModel {
    /**
     * Intent extra name under which the whole payload JSON string is stored; it is separate from
     * the JSON key "extra" that holds custom fields.
     */
    public static final String EXTRA_KEY = "extra";
    private static final String REMOTE_DATA_KEY_MESSAGE = "message";
    private static final String REMOTE_DATA_KEY_V2 = "v2";
    private static final String REMOTE_DATA_KEY_EXTRA = "extra";

    private static final String REMOTE_DATA_KEY_MESSAGE_ID = "id";
    private static final String REMOTE_DATA_KEY_MESSAGE_NOTIFICATION_ID = "notification_id";
    private static final String REMOTE_DATA_KEY_MESSAGE_TITLE = "title";
    private static final String REMOTE_DATA_KEY_MESSAGE_MESSAGE = "message";
    private static final String REMOTE_DATA_KEY_MESSAGE_CREATED_AT = "created_at";

    private static final String REMOTE_DATA_KEY_V2_PRIORITY = "priority";
    private static final String REMOTE_DATA_KEY_V2_CATEGORY = "category";
    private static final String REMOTE_DATA_KEY_V2_LARGE_IMAGE_URL = "large_image_url";

    private static final String PRIORITY_KEY_LOW = "low";
    private static final String PRIORITY_KEY_DEFAULT = "default";
    private static final String PRIORITY_KEY_HIGH = "high";
    private static final String CATEGORY_KEY_PROMO = "promo";
    private static final String CATEGORY_KEY_SOCIAL = "social";

    private final String _messageId;
    private final String _notificationId;
    private final String _messageText;
    private final String _messageTitle;
    /**
     * Produced by UtilDataModelHelper from the optional created_at string.
     */
    private final Calendar _created_at;
    /**
     * Priority, category and large image URL are null when "v2" is missing or its values are
     * unrecognised.
     */
    private final PriorityType _priority;
    private final CategoryType _category;
    private final String _largeImageUrl;
    private final JSONObject _extra;
    /**
     * Keeps the full parsed payload, including fields the model does not map.
     */
    private final JSONObject _jsonData;

    private PushRemoteDataModel(String messageId, String notificationId, String message, String title, Calendar createdAt,
                                PriorityType priority, CategoryType category, String largeImageUrl, JSONObject extra, JSONObject jsonData) {
        _messageId = messageId;
        _notificationId = notificationId;
        _messageText = message;
        _messageTitle = title;
        _created_at = createdAt;
        _priority = priority;
        _category = category;
        _largeImageUrl = largeImageUrl;
        _extra = extra;
        _jsonData = jsonData;
    }

    /**
     * parse JSON
     *
     * @param jsonData JsonData
     * @return PushRemoteDataModel
     * @throws JSONException if key was not found
     */
    public static PushRemoteDataModel fromJson(JSONObject jsonData) throws JSONException {

        // getJSONObject and getString throw JSONException when "message", "id", "notification_id"
        // or the inner "message" is missing, so these three strings are required.
        JSONObject jsonMessageModel = jsonData.getJSONObject(REMOTE_DATA_KEY_MESSAGE);

        String messageId = jsonMessageModel.getString(REMOTE_DATA_KEY_MESSAGE_ID);
        String notificationId = jsonMessageModel.getString(REMOTE_DATA_KEY_MESSAGE_NOTIFICATION_ID);
        String message = jsonMessageModel.getString(REMOTE_DATA_KEY_MESSAGE_MESSAGE);

        // Title and created_at are optional and go through SafeJSONUtil instead of the throwing
        // getters.
        String title = SafeJSONUtil.safeOptString(jsonMessageModel, REMOTE_DATA_KEY_MESSAGE_TITLE);
        String createdAtString = SafeJSONUtil.safeOptString(jsonMessageModel, REMOTE_DATA_KEY_MESSAGE_CREATED_AT);
        Calendar createdAt = UtilDataModelHelper.getCreatedAtFromString(createdAtString);

        PriorityType priority;
        CategoryType category;
        String largeImageUrl;

        // When "v2" is missing or not an object, all three of its fields are set to null together.
        JSONObject jsonV2Model = jsonData.optJSONObject(REMOTE_DATA_KEY_V2);
        if (jsonV2Model == null) {
            priority = null;
            category = null;
            largeImageUrl = null;
        } else {
            priority = PriorityType.parse(SafeJSONUtil.safeOptString(jsonV2Model, REMOTE_DATA_KEY_V2_PRIORITY));
            category = CategoryType.parse(SafeJSONUtil.safeOptString(jsonV2Model, REMOTE_DATA_KEY_V2_CATEGORY));
            largeImageUrl = SafeJSONUtil.safeOptString(jsonV2Model, REMOTE_DATA_KEY_V2_LARGE_IMAGE_URL);
        }

        // extra is never null on the model: a missing or non-object "extra" becomes an empty
        // JSONObject.
        JSONObject extra = jsonData.optJSONObject(REMOTE_DATA_KEY_EXTRA);
        if (extra == null) {
            extra = new JSONObject();
        }

        return new PushRemoteDataModel(messageId, notificationId, message, title, createdAt, priority, category, largeImageUrl, extra, jsonData);
    }

    /**
     * parse JSON from given intent.
     *
     * @param intent Intent from BroadcastReceiver
     * @return PushRemoteDataModel (return null if data was not found)
     */
    static PushRemoteDataModel fromIntent(Intent intent) {
        // Intents that NotificationType does not classify as remote give null before any extra is
        // read.
        if (NotificationType.fromIntent(intent) != NotificationType.Type.Remote) {
            return null;
        }

        String remoteNotificationData = intent.getStringExtra(EXTRA_KEY);
        // TextUtils.isEmpty treats both a missing and an empty extra as no data.
        if (TextUtils.isEmpty(remoteNotificationData)) {
            OmoteLog.w("Empty remote notification data");
            return null;
        }

        try {
            return fromJson(new JSONObject(remoteNotificationData));
        } catch (JSONException e) {
            // Parse errors, including a missing required key, are logged with the raw payload and
            // turned into null.
            OmoteLog.w("Invalid remote notification data: %s", remoteNotificationData);
            return null;
        }
    }

    public String getMessageId() {
        return _messageId;
    }

    public String getNotificationId() {
        return _notificationId;
    }

    public String getMessage() {
        return _messageText;
    }

    public String getTitle() {
        return _messageTitle;
    }

    public Calendar getCreatedAt() {
        return _created_at;
    }

    public PriorityType getPriority() {
        return _priority;
    }

    public CategoryType getCategory() {
        return _category;
    }

    public String getLargeImageUrl() {
        return _largeImageUrl;
    }

    /**
     * 独自の拡張フィールド
     * @return extra JSONObject
     */
    public JSONObject getExtra() {
        // Never null when the model was built by fromJson, because a missing "extra" becomes an
        // empty object.
        return _extra;
    }

    public JSONObject getJsonData() {
        return _jsonData;
    }

    public enum PriorityType {
        LOW(PRIORITY_KEY_LOW),
        DEFAULT(PRIORITY_KEY_DEFAULT),
        HIGH(PRIORITY_KEY_HIGH);

        private final String mName;

        PriorityType(String name) {
            mName = name;
        }

        /**
         * Matching is exact and case-sensitive: "high" gives HIGH, while "High", "urgent" or null
         * give null.
         */
        public static PriorityType parse(String name) {
            if (name == null) {
                return null;
            }
            for (PriorityType t : PriorityType.values()) {
                if (t.mName.equals(name)) {
                    return t;
                }
            }
            return null;
        }
    }

    public enum CategoryType {
        PROMO(CATEGORY_KEY_PROMO),
        SOCIAL(CATEGORY_KEY_SOCIAL);

        private final String mName;

        CategoryType(String name) {
            mName = name;
        }

        /**
         * Same exact matching as PriorityType: "promo" gives PROMO, and any other string gives
         * null.
         */
        public static CategoryType parse(String name) {
            if (name == null) {
                return null;
            }
            for (CategoryType t : CategoryType.values()) {
                if (t.mName.equals(name)) {
                    return t;
                }
            }
            return null;
        }
    }
}
