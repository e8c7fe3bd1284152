/*
 * Relays a notification tap into the app's real launch activity. onCreate stores the incoming
 * intent in the IntentHolder singleton, where it stays after this activity ends. onResume reads it
 * back and builds an ACTION_MAIN intent for the activity named by ConfigModel. It copies the one
 * payload extra that matches the notification type, starts that intent and finishes.
 */
package jp.zenvanex.omotenashi.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.safedk.android.utils.Logger;

import jp.zenvanex.omotenashi.core.OmoteLog;

// 通知から渡されたIntentをIntentHolderに預けてから、起動用Activityへextraを引き継いで起動し直す中継用Activity
public class AppLauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Storing first and then reading back means the log shows exactly what other code will
        // later find in IntentHolder; any intent held earlier is replaced.
        IntentHolder.getInstance().holdIntent(getIntent());
        Intent intent = IntentHolder.getInstance().getIntent();
        if (null != intent) {
            OmoteLog.v("AppLauncherActivity onCreate (Intent = %s)", intent.toString());
        }else{
            OmoteLog.v("AppLauncherActivity onCreate (Intent is null)");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);

        // A new ConfigModel is built on every resume, and its constructor throws if no launch
        // activity can be resolved or the small-icon meta-data is missing.
        final String className = new ConfigModel(getApplicationContext()).getLaunchActivityName();
        intent.setClassName(getApplicationContext().getPackageName(), className);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent originalIntent = IntentHolder.getInstance().getIntent();
        if (null != originalIntent) {
            // Only Remote and Local types carry a payload over; any other type, or a missing
            // extra, starts the launch activity with no extras.
            NotificationType.Type type = NotificationType.fromIntent(originalIntent);
            if (type == NotificationType.Type.Remote){
                if (originalIntent.hasExtra(PushRemoteDataModel.EXTRA_KEY)) {
                    intent.putExtra(PushRemoteDataModel.EXTRA_KEY, originalIntent.getStringExtra(PushRemoteDataModel.EXTRA_KEY));
                }
            }else if (type == NotificationType.Type.Local){
                if (originalIntent.hasExtra(PushLocalDataModel.EXTRA_KEY)) {
                    intent.putExtra(PushLocalDataModel.EXTRA_KEY, originalIntent.getStringExtra(PushLocalDataModel.EXTRA_KEY));
                }
            }
        }
        safedk_AppLauncherActivity_startActivity(this, intent);
        // Finishing right after the start keeps this relay out of the back stack.
        finish();
    }

    public static void safedk_AppLauncherActivity_startActivity(AppLauncherActivity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Ljp/zenvanex/omotenashi/push/AppLauncherActivity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        activity.startActivity(intent);
    }
}
