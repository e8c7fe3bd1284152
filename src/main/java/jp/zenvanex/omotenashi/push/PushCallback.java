package jp.zenvanex.omotenashi.push;

import androidx.annotation.NonNull;

import jp.zenvanex.omotenashi.core.ApiResultType;

public interface PushCallback {
    /**
     * The return values for onNotificationEnableChanged()/onNotificationCountryChanged().
     */
    public enum Result {
        /**
         * These ints are what getResultValue reports: 1 for success and 0 for failure.
         */
        RESULT_SUCCESS(1),
        RESULT_FAILURE(0);

        private final int mResult;

        Result(int result) {
            mResult = result;
        }

        /**
         * Convert an API result type to a Result type.
         * @param apiResult the API result type.
         * @return a Result instance.
         */
        public static Result getResult(ApiResultType apiResult) {
            // SKIPPED is reported as success alongside SUCCESS, and every other result type maps
            // to failure. A null apiResult throws NullPointerException from the switch.
            switch (apiResult) {
                case SUCCESS:
                case SKIPPED:
                    return RESULT_SUCCESS;
                default:
                    return RESULT_FAILURE;
            }
        }

        public int getResultValue() {
            return mResult;
        }
    }

    /**
     * It is executed when a registration token is received.
     * @param token The registration token.
     */
    void onRegistrationTokenReceived(String token);

    /**
     * The notification will be received when the receiver app is in the foreground
     *
     * @param data            A Payload for notification.
     */
    void onRemoteNotificationReceivedInForeground(@NonNull PushRemoteDataModel data);

    /**
     * The notification will be received when the receiver app is in the background
     *
     * @param data            A Payload for notification.
     */
    void onRemoteNotificationReceivedInBackground(@NonNull PushRemoteDataModel data);

    /**
     * It is executed when Omotenashi launches from a notification clicking
     *
     * @param data            A Payload for notification.
     */
    void onLaunchFromRemotePushNotification(@NonNull PushRemoteDataModel data);

    /**
     * The notification will be received when the receiver app is in the foreground
     *
     * @param data            A Payload for notification.
     */
    void onLocalNotificationReceivedInForeground(@NonNull PushLocalDataModel data);

    /**
     * The notification will be received when the receiver app is in the background
     *
     * @param data            A Payload for notification.
     */
    void onLocalNotificationReceivedInBackground(@NonNull PushLocalDataModel data);

    /**
     * It is executed when Omotenashi launches from a local notification clicking
     *
     * @param data A Payload for a local notification.
     */
    void onLaunchFromLocalNotification(@NonNull PushLocalDataModel data);

    /**
     * It is executed when the notification enable status changes.
     * @param result RESULT_SUCCESS or RESULT_FAILURE
     */
    void onNotificationEnableChanged(@NonNull Result result);

    /**
     * It is executed when the notification country changes.
     * @param result RESULT_SUCCESS or RESULT_FAILURE
     */
    void onNotificationCountryChanged(@NonNull Result result);
}
