/*
 * Holds the SDK start-up settings: an app id, a sandbox flag and a server URL. Builder collects
 * the values, and build() hands them with the Context to InitConfigProxy. The proxy returns the
 * builder's sandbox flag and URL as given. For the app id it falls back to manifest meta-data,
 * read through AppControllerAccessor and MetaDataAccessor, when no positive id was set.
 */
package jp.zenvanex.omotenashi;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import jp.zenvanex.omotenashi.core.AppControllerAccessor;
import jp.zenvanex.omotenashi.core.MetaDataAccessor;

public interface InitConfig {
    int getAppId();

    boolean isSandbox();

    String getServerUrl();

    final class Builder {
        private final Context context;
        /**
         * 0 means unset, which makes getAppId fall back to the manifest meta-data.
         */
        private int appId = 0;
        private boolean isSandbox;
        private String serverUrl;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setAppId(int appId) {
            this.appId = appId;
            return this;
        }

        public Builder setSandbox(boolean isSandbox) {
            this.isSandbox = isSandbox;
            return this;
        }

        public Builder setServerUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        public InitConfig build() {
            return new InitConfigProxy(context, appId, isSandbox, serverUrl);
        }
    }

    class InitConfigProxy implements InitConfig {
        private static final String KEY_APP_ID = "OMOTENASHI_SDK_APP_ID";
        private static final String PREFIX_APP_ID = "appid_";

        @NonNull
        private final Context context;
        private final int appId;
        private final boolean isSandbox;
        private final String serverUrl;

        InitConfigProxy(@NonNull Context context, int appId, boolean isSandbox, String serverUrl) {
            this.context = context;
            this.appId = appId;
            this.isSandbox = isSandbox;
            this.serverUrl = serverUrl;
        }

        /**
         * Creates new accessor objects on each call instead of keeping one in a field.
         */
        private static String getStringFromMetaData(@NonNull Context context, String key, String alt) {
            AppControllerAccessor accessor = new AppControllerAccessor(context);
            return new MetaDataAccessor(accessor).getString(key, alt);
        }

        @Override
        public int getAppId() throws IllegalArgumentException {
            // Any positive builder value wins over the manifest; 0 or a negative value falls
            // through to meta-data.
            if (appId > 0) {
                return appId;
            }

            String appIdStr = getStringFromMetaData(context, KEY_APP_ID, "");
            if (TextUtils.isEmpty(appIdStr)) {
                throw new IllegalArgumentException(KEY_APP_ID + " is not defined in AndroidManifest.xml.");
            }

            // replace strips every occurrence of the prefix, so "appid_123" parses to 123. Text
            // that is still not an integer makes parseInt throw NumberFormatException, which is
            // itself an IllegalArgumentException.
            return Integer.parseInt(appIdStr.replace(PREFIX_APP_ID, ""));
        }

        @Override
        public boolean isSandbox() {
            return isSandbox;
        }

        @Override
        public String getServerUrl() {
            return serverUrl;
        }
    }
}
