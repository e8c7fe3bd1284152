/*
 * Combines an InitConfig with manifest meta-data to supply the values API requests need: app id,
 * sandbox flag, app option, salt and server URL. A missing or unusable app id becomes 0, which
 * isInitialized treats as not ready. ApiClient uses that check when a new config arrives.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import jp.zenvanex.omotenashi.InitConfig;

class ApiConfig {
    private static final String KEY_APP_OPTIONS = "OMOTENASHI_SDK_APP_OPTIONS";
    private static final String KEY_APP_SALT = "OMOTENASHI_SDK_APP_SALT";
    private static final String KEY_DEV_SERVER_URL = "DEV_OMOTENASHI_SDK_SERVER_BASE_URL";
    private static final String PREFIX_APP_OPTION = "opt_";

    private final MetaDataAccessor mMetaDataAccessor;
    private final InitConfig initConfig;

    ApiConfig(@NonNull Context context, @NonNull InitConfig initConfig) {
        this.mMetaDataAccessor = new MetaDataAccessor(new AppControllerAccessor(context));
        this.initConfig = initConfig;
    }

    /**
     * A null config or an app id <= 0 counts as uninitialized. getAppId gives 0 when neither the
     * builder nor the manifest gives a valid id.
     */
    static boolean isInitialized(ApiConfig config) {
        return config != null && config.getAppId() > 0;
    }

    int getAppId() {
        try {
            // Catching IllegalArgumentException also covers the NumberFormatException from a
            // malformed manifest id, so every unusable id becomes 0.
            return this.initConfig.getAppId();
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }

    boolean isSandbox() {
        return this.initConfig.isSandbox();
    }

    String getAppOption() {
        String appOption = mMetaDataAccessor.getString(KEY_APP_OPTIONS, "");
        // A missing value is only logged, and an empty string is returned.
        if (TextUtils.isEmpty(appOption)) {
            OmoteLog.e("%s is not defined in AndroidManifest.xml.", KEY_APP_OPTIONS);
        }

        // Strips the prefix, so "opt_abc" becomes "abc".
        return appOption.replace(PREFIX_APP_OPTION, "");
    }

    String getAppSalt() {
        return mMetaDataAccessor.getString(KEY_APP_SALT, "");
    }

    public String getServerUrl() {
        // Order of precedence: the builder URL, then the dev meta-data override, then the built-in
        // default.
        String serverUrl = this.initConfig.getServerUrl();
        if (!TextUtils.isEmpty(serverUrl)) {
            return serverUrl;
        }

        String overrideUrl = mMetaDataAccessor.getString(KEY_DEV_SERVER_URL, "");
        if (!TextUtils.isEmpty(overrideUrl)) {
            return overrideUrl;
        } else {
            return "https://api-common01.example/api/";
        }
    }
}
