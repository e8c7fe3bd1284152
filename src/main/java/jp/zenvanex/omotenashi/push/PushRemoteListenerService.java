/*
 * Receives FCM token refreshes and data messages. New tokens, empty ones included, are passed to
 * PushInternal for registration. For a message, the "message", "v2" and "extra" data entries are
 * each parsed from a JSON string and combined into one object for PushRemoteDataModel.fromJson.
 * The registered callback then runs on the main thread. A status-bar notification is shown only
 * when the message text is non-empty and the app is in the background.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.zenvanex.omotenashi.NotificationConfig;
import jp.zenvanex.omotenashi.core.OmoteLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RemoteMessage callback class
 */
public class PushRemoteListenerService extends FirebaseMessagingService {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // register token
        if (TextUtils.isEmpty(token)) {
            OmoteLog.i("onNewToken received null string");
        } else {
            OmoteLog.i("onNewToken received token");
        }
        // The token is forwarded even when empty; the branch above only changes the log text.
        PushInternal.getInstance().registerTokenToOmotenashi(token);
    }

    /**
     * Turns an FCM priority constant into a log label, with PRIORITY_UNKNOWN for any other value.
     */
    private String getPriorityString(int priority){
        switch (priority){
            case RemoteMessage.PRIORITY_NORMAL:
                return "PRIORITY_NORMAL";
            case RemoteMessage.PRIORITY_HIGH:
                return "PRIORITY_HIGH";
            default:
                return "PRIORITY_UNKNOWN";
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Map<String, String> data = message.getData();

        int originalPriority = message.getOriginalPriority();
        int priority = message.getPriority();
        ConfigModel configModel = new ConfigModel(getApplicationContext());
        NotificationConfig notificationConfig = Push.getNotificationConfig(getApplicationContext());

        OmoteLog.v("Remote Notification Received: %s", data.toString());
        OmoteLog.v("OrigianlPriority: %s  Priority: %s", getPriorityString(originalPriority), getPriorityString(priority));

        try {
            // Each value in the data map is a JSON string; "message" is required, while "v2" and
            // "extra" may be absent.
            String tempMessage = data.get("message");
            String v2 = data.get("v2");
            String extra = data.get("extra");

            if (tempMessage == null) {
                OmoteLog.e("Remote Notification contains no data.");
                return;
            }

            JSONObject messageJsonFragment = new JSONObject();
            // Invalid JSON in any of the three entries throws JSONException, which skips both the
            // callback and the notification.
            JSONObject jMessage = new JSONObject(data.get("message"));

            messageJsonFragment.put("message", jMessage);

            if (v2 != null) {
                messageJsonFragment.put("v2", new JSONObject(data.get("v2")));
            }

            // A missing extra becomes an empty object, matching what fromJson would supply.
            messageJsonFragment.put("extra", extra == null ? new JSONObject() : new JSONObject(extra));

            final PushRemoteDataModel model = PushRemoteDataModel.fromJson(messageJsonFragment);

            // call onRemoteNotificationReceivedInBackground or onRemoteNotificationReceivedInForeground callback
            final boolean isResumed = AppForegroundDetector.isAppForeground(getApplicationContext());
            final PushCallback callback = PushInternal.getInstance().getCallback();
            if (callback != null) {
                // The callback is posted to the main looper, so it runs on the main thread after
                // this method may have returned.
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (isResumed) {
                        callback.onRemoteNotificationReceivedInForeground(model);
                    } else {
                        callback.onRemoteNotificationReceivedInBackground(model);
                    }
                });
            } else {
                OmoteLog.v("PushInternal is not initialized.");
            }

            // don't show remote notification if body message is empty
            if (TextUtils.isEmpty(jMessage.getString("message"))) {
                OmoteLog.v("A remote notification with an empty message is treated as a \"Silent Notification.\"");
                return;
            }

            // don't show remote notification if app is foreground
            if (isResumed) {
                // In the foreground, the callback posted above is the only signal the app
                // receives.
                return;
            }

            Context context = getApplicationContext();

            // show notification at Android status bar
            Intent intent = new Intent();
            intent.setClassName(context.getPackageName(), configModel.getTargetLaunchActivityName(notificationConfig.useIntentProxyActivity()));
            // Unlike local notifications, every remote tap intent uses the fixed ACTION_REMOTE
            // action.
            intent.setAction(AppLaunchIntentFactory.ACTION_REMOTE);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(configModel.getIntentFlags(notificationConfig.useIntentProxyActivity()));
            // The bundle is built only from the model, so the tap can rebuild the same payload.
            intent.putExtras(AppLaunchIntentFactory.createBundleExtra(model));

            PushRemoteNotifier pushNotification = new PushRemoteNotifier(context, model, intent, notificationConfig);
            pushNotification.show(configModel);

        } catch (JSONException e) {
            OmoteLog.printStackTrace(e);
        }

    }
}
