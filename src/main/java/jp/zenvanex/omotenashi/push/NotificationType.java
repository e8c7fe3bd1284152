/*
 * Sorts a launch intent into remote, local or unknown by reading its "action" string extra, not
 * the intent's own action.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

class NotificationType {

    private NotificationType() { }

    enum Type {
        Local,
        Remote,
        Unknown
    }

    private static final String INTENT_EXTRA_KEY_ACTION = "action";

    /**
     * A remote action must match exactly, while any action that begins with the local prefix
     * counts as local.
     */
    private static Type getNotificationTypeFromAction(String action) {
        if (action == null) {
            return Type.Unknown;
        }

        if (action.equals(AppLaunchIntentFactory.ACTION_REMOTE)) {
            return Type.Remote;
        } else if (action.startsWith("jp.co.zenvanex.sdk.launch_from_local_notification")) {
            return Type.Local;
        }

        return Type.Unknown;
    }

    static Type fromIntent(@NonNull Intent intent) {
        String action = intent.getStringExtra(INTENT_EXTRA_KEY_ACTION);
        // A missing or empty extra gives Unknown.
        if (TextUtils.isEmpty(action)) {
            return Type.Unknown;
        }

        return getNotificationTypeFromAction(action);
    }
}
