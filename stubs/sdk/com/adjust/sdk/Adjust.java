// Stand-in for the Adjust SDK (an ad-attribution service, not rebuilt here): keeps its
// configuration, answers the ids at once with ids it makes and keeps for the install, and logs.
package com.adjust.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public final class Adjust {
    private static final String TAG = "Adjust";
    private static AdjustConfig config;

    private Adjust() {
    }

    public static void initSdk(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.i(TAG, "initSdk environment=" + adjustConfig.environment);
    }

    public static void setPushToken(String token, Context context) {
        Log.i(TAG, "setPushToken");
    }

    public static void processDeeplink(AdjustDeeplink deeplink, Context context) {
        Log.i(TAG, "processDeeplink " + deeplink);
    }

    public static void getAdid(OnAdidReadListener listener) {
        listener.onAdidRead(config == null ? null : id(config.context, "adid"));
    }

    public static void getGoogleAdId(Context context, OnGoogleAdIdReadListener listener) {
        listener.onGoogleAdIdRead(id(context, "gps_adid"));
    }

    /** An id made once and kept for the install. */
    private static synchronized String id(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("adjust_stand_in", Context.MODE_PRIVATE);
        String value = prefs.getString(key, null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            prefs.edit().putString(key, value).apply();
        }
        return value;
    }

    public interface OnAdidReadListener {
        void onAdidRead(String adid);
    }

    public interface OnGoogleAdIdReadListener {
        void onGoogleAdIdRead(String googleAdId);
    }
}
