package jp.zenvanex.omotenashi.push;

/**
 * The action of a local notification carries its label after the local prefix.
 */
final class NotificationAction {
    private static final String LOCAL_PREFIX = "jp.co.zenvanex.sdk.launch_from_local_notification.";

    private NotificationAction() {
    }

    static String getLocalNotificationActionWithLabel(String label) {
        return LOCAL_PREFIX + label;
    }

    static String getLocalNotificationLabelFromAction(String action) {
        return action.substring(LOCAL_PREFIX.length());
    }
}
