/*
 * Persists SDK state in two SharedPreferences files: the omotenashi UUID in one named "omo", and
 * the request-enabled flag in one named after the app's package. Each accessor opens its file
 * through the context on every call rather than caching it.
 */
package jp.zenvanex.omotenashi.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import java.util.UUID;

/**
 * SharedPreferences によるデータの永続化
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class Preference {

    private static final String KEY_REQUEST_ENABLED = "OMOTENASHI_API_REQUEST_ENABLED";
    private static final String KEY_UUID = "OMOTENASHI_UUID";
    private static final String APP_PERSISTENT_NAME = "omo";

    @NonNull
    private final Context mContext;

    Preference(@NonNull Context context) {
        mContext = context;
    }

    @SuppressLint("ApplySharedPref")
    @NonNull
    public String getOmotenashiId() {
        // The UUID is created lazily: the first read generates a random one and stores it with
        // apply, which updates the in-memory copy at once and writes to disk in the background.
        String uuid = getPersistentSharedPreferences().getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            getPersistentSharedPreferences().edit().putString(KEY_UUID, uuid).apply();
        }

        return uuid;
    }

    public boolean isRequestEnabled() {
        // Defaults to true when the flag has never been written, matching the documented initial
        // enabled state.
        return getAppSharedPreferences().getBoolean(KEY_REQUEST_ENABLED, true);
    }

    @SuppressLint("ApplySharedPref")
    public void setRequestEnabled(boolean enabled) {
        getAppSharedPreferences()
                .edit().putBoolean(KEY_REQUEST_ENABLED, enabled).apply();
        OmoteLog.i(
                "Omotenashi 通信の設定を %s に切り替えました。",
                enabled ? "ON" : "OFF"
        );
    }

    @NonNull
    private SharedPreferences getAppSharedPreferences() {
        return mContext.getSharedPreferences(mContext.getPackageName(), Context.MODE_PRIVATE);
    }

    @NonNull
    private SharedPreferences getPersistentSharedPreferences() {
        return mContext.getSharedPreferences(APP_PERSISTENT_NAME, Context.MODE_PRIVATE);
    }
}
