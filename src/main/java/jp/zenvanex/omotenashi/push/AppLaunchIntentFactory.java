/*
 * Each bundle holds an action string and one model's JSON, stored as text under that model's extra
 * key.
 */
package jp.zenvanex.omotenashi.push;

import android.os.Bundle;

/**
 * Builds the extras of the intent that a tapped notification launches the app with.
 */
final class AppLaunchIntentFactory {
    private static final String KEY_ACTION = "action";
    static final String ACTION_REMOTE = "jp.co.zenvanex.sdk.launch_from_remote_notification";

    private AppLaunchIntentFactory() {
    }

    /**
     * For a local model the caller supplies the action; for a remote model it is always
     * ACTION_REMOTE.
     */
    static Bundle createBundleExtra(String action, PushLocalDataModel model) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_ACTION, action);
        // The JSON is stored as a string because a Bundle cannot hold a JSONObject.
        bundle.putString(PushLocalDataModel.EXTRA_KEY, model.getJsonData().toString());
        return bundle;
    }

    static Bundle createBundleExtra(PushRemoteDataModel model) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_ACTION, ACTION_REMOTE);
        bundle.putString(PushRemoteDataModel.EXTRA_KEY, model.getJsonData().toString());
        return bundle;
    }
}
