/*
 * Holds the SDK's configuration: the caller-supplied init and notification settings plus values
 * read from AndroidManifest metadata through a MetaDataAccessor. The server URL is resolved once
 * at construction and can later be replaced with setServerUrl; the app options and salt are
 * re-read from metadata on every call.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import jp.zenvanex.omotenashi.InitConfig;
import jp.zenvanex.omotenashi.NotificationConfig;

class Config {
  private static final String KEY_APP_OPTIONS = "OMOTENASHI_SDK_APP_OPTIONS";
  private static final String KEY_APP_SALT = "OMOTENASHI_SDK_APP_SALT";
  private static final String KEY_DEV_SERVER_URL = "DEV_OMOTENASHI_SDK_SERVER_BASE_URL";
  private static final String PREFIX_APP_OPTION = "opt_";

  private final InitConfig initConfig;
  private final NotificationConfig notificationConfig;
  private final MetaDataAccessor mMetaDataAccessor;
  private String serverUrl;

  Config(
      @NonNull Context context,
      @NonNull InitConfig initConfig,
      @NonNull NotificationConfig notificationConfig) {
    AppControllerAccessor controllerAccessor = new AppControllerAccessor(context);
    mMetaDataAccessor = new MetaDataAccessor(controllerAccessor);

    serverUrl = getDefaultServerUrl();

    this.initConfig = initConfig;
    this.notificationConfig = notificationConfig;
  }

  @NonNull
  InitConfig getInitConfig() {
    return initConfig;
  }

  @NonNull
  NotificationConfig getNotificationConfig() { return notificationConfig; }

  int getAppId() {
    return initConfig.getAppId();
  }

  @NonNull
  String getAppOption() {
    String appOptions = mMetaDataAccessor.getString(KEY_APP_OPTIONS, "");
    if (TextUtils.isEmpty(appOptions)) {
      // A missing value is only logged; the method still returns an empty string.
      OmoteLog.e("%s is not defined in AndroidManifest.xml.", KEY_APP_OPTIONS);
    }
    // Removes every "opt_" occurrence, not just a leading one, so "opt_a,opt_b" becomes "a,b".
    return appOptions.replace(PREFIX_APP_OPTION, "");
  }

  @NonNull
  String getAppSalt() {
    return mMetaDataAccessor.getString(KEY_APP_SALT, "");
  }

  @NonNull
  private String getDefaultServerUrl() {
    String url = mMetaDataAccessor.getString(KEY_DEV_SERVER_URL, "");
    // A non-empty development URL in metadata overrides the built-in address.
    if (!TextUtils.isEmpty(url)) {
      return url;
    }
    return "https://api-common01.example/api/";
  }

  public String getServerUrl() {
    return this.serverUrl;
  }

  public void setServerUrl(@NonNull String url) {
    this.serverUrl = url;
  }
}
