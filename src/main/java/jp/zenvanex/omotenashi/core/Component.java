/*
 * Holds the objects the package shares for one context: the context, preferences, API client,
 * notification config, and the changeable API config and callback block. Preference and ApiClient
 * are created in the constructor, while the API config stays null until setApiConfig, which also
 * passes it to the client. getPersistentId derives a device identifier from the Android ID.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;

import jp.zenvanex.omotenashi.NotificationConfig;

/**
 * Package Internal components Container Class
 */
class Component {

    private final Context context;
    private final Preference preference;
    private final ApiClient apiClient;
    private final NotificationConfig notificationConfig;
    private CallbackBlock callbackBlock;
    private ApiConfig apiConfig;

    /**
     * Constructor
     *
     * @param context Context
     * @param notificationConfig NotificationConfig
     */
    public Component(Context context, NotificationConfig notificationConfig) {
        this.context = context;
        this.notificationConfig = notificationConfig;
        this.preference = new Preference(context);
        this.apiClient = new ApiClient();
    }

    public Context getContext() {
        return context;
    }

    public ApiConfig getApiConfig() {
        return apiConfig;
    }

    /**
     * Every call, including a repeated one, forwards the config to the client together with this
     * component's context.
     */
    public void setApiConfig(ApiConfig apiConfig) {
        this.apiConfig = apiConfig;
        apiClient.notifyInitialization(context, apiConfig);
    }

    public NotificationConfig getNotificationConfig() {
        return notificationConfig;
    }

    public Preference getPreference() {
        return preference;
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    public CallbackBlock getCallbackBlock() {
        return callbackBlock;
    }

    public void setCallbackBlock(CallbackBlock callbackBlock) {
        this.callbackBlock = callbackBlock;
    }

    public String getPersistentId() {
        // ANDROID_ID can be null, in which case getBytes below throws and the catch returns an
        // empty string.
        String uniqueId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        try {
            // MD5 hash of ANDROID_ID as lowercase hex
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] b = digest.digest(uniqueId.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte anB : b) {
                // Masking with 0xff makes each byte non-negative before formatting, so -1 becomes
                // "ff" rather than a sign-extended value, and the 16-byte digest gives 32 hex
                // characters.
                hex.append(String.format("%02x", 0xff & anB));
            }
            return hex.toString();
        } catch (Exception ex) {
            OmoteLog.printStackTrace(ex);
            // Any failure, including a null Android ID, yields an empty string instead of an
            // exception.
            return "";
        }
    }

}
