/*
 * Reports whether the app may post notifications, using
 * NotificationManager.areNotificationsEnabled. getCurrentStatus only ever yields AUTHORIZED or
 * DENIED, never UNKNOWN.
 */
package jp.zenvanex.omotenashi.core;

import android.app.NotificationManager;
import android.content.Context;

import androidx.annotation.NonNull;

/**
 * 通知設定を表す状態
 */
public enum NotificationStatus {
    /** 不明 */
    UNKNOWN(-2),
    /** プッシュ通知が許可されていない（OFF） */
    DENIED(0),
    /** プッシュ通知が許可されている（ON） */
    AUTHORIZED(0x08);

    private final int value;

    NotificationStatus(int value) {
        this.value = value;
    }

    public static @NonNull
    NotificationStatus getCurrentStatus(@NonNull Context context) {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        if (notificationManager.areNotificationsEnabled()) {
            OmoteLog.d("Notification Authorized");
            return AUTHORIZED;
        } else {
            OmoteLog.d("Notification Denied");
            return DENIED;
        }
    }

    /**
     * Returns the integer given in the constant's declaration, e.g. 0 for DENIED.
     */
    public int getRawValue() {
        return value;
    }
}
