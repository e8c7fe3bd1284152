/*
 * Value object for a local notification's priority, 1 for high and 2 for normal. It is compared
 * and hashed by that int, so an instance made by PRIORITY_FROM_VALUE equals the matching constant.
 */
package jp.zenvanex.omotenashi.push;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LocalNotificationPriority {
    public static final int PRIORITY_VALUE_HIGH = 1;
    public static final int PRIORITY_VALUE_NORMAL = 2;

    public static final LocalNotificationPriority PRIORITY_HIGH = new LocalNotificationPriority(PRIORITY_VALUE_HIGH);
    public static final LocalNotificationPriority PRIORITY_NORMAL = new LocalNotificationPriority(PRIORITY_VALUE_NORMAL);

    @IntDef({
            PRIORITY_VALUE_HIGH,
            PRIORITY_VALUE_NORMAL
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface Priority {
    }

    public static LocalNotificationPriority PRIORITY_FROM_VALUE(int priority) {
        return new LocalNotificationPriority(priority);
    }

    private final int mPriority;

    private LocalNotificationPriority(@Priority int priority) {
        this.mPriority = priority;
    }

    @Priority
    public int getPriorityValue() {
        return mPriority;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final LocalNotificationPriority other = (LocalNotificationPriority) obj;
        if (this == other) {
            return true;
        }
        // Because other has the static type LocalNotificationPriority, this resolves to the typed
        // overload below and compares the values.
        return equals(other);

    }

    public boolean equals(LocalNotificationPriority other) {
        if (other == null) {
            return false;
        }
        return this.getPriorityValue() == other.getPriorityValue();
    }

    @Override
    public int hashCode() {
        // The value itself is the hash, which keeps hashCode consistent with equals.
        return this.mPriority;
    }
}
