/*
 * Runs the push layer as one shared instance holding the Firebase app, the notification config,
 * the app callback and the last token and country sent. initialize must run first: it picks or
 * creates the Firebase app, creates the notification channel, registers a receiver, and hands a
 * client to the call queue. updateCountry then fetches the FCM token and queues a
 * token-and-country send; registerTokenToOmotenashi sends only once a country is stored. Local
 * notifications are kept in a NotificationPool and scheduled as AlarmManager broadcasts to
 * PushLocalNotificationReceiver. Each alarm's action carries the pool label, so scheduling,
 * completing and cancelling all resolve the same PendingIntent, and every app callback is posted
 * to the main thread.
 */
package jp.zenvanex.omotenashi.push;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Optional;

import jp.zenvanex.omotenashi.NotificationConfig;
import jp.zenvanex.omotenashi.core.EventApiListener;
import jp.zenvanex.omotenashi.core.OmoteLog;
import jp.zenvanex.omotenashi.core.Omotenashi;

class PushInternal {
    /**
     * Name given to the Firebase app created from supplied options; getInitializedStatus compares
     * against it to tell that app apart from the default one.
     */
    private static final String FIREBASE_INSTANCE_NAME = "omo-fcm";

    // Firebase
    private FirebaseApp firebaseApp;
    /**
     * Set by initialize from the client's config and null until then, in which case
     * getNotificationConfig builds a default instead.
     */
    private NotificationConfig notificationConfig;
    /**
     * Server calls are appended here as lambdas that take an Omotenashi client; initialize and
     * resetOmotenashi hand a client to dequeAll.
     */
    private final PushApiQueue pushApiQueue = new PushApiQueue();

    /**
     * Created once by registerOriginalBroadcastReceiver and kept for the life of the process;
     * non-null means registration has already happened.
     */
    private NotificationResetReceiver notificationResetReceiver;
    /**
     * Written only in sendUidAndTokenWithListener after validation, so it holds the last token
     * actually queued for the server; isNewToken compares against it.
     */
    private String _token;          // 最後に取得したトークン
    /**
     * Written alongside _token; while it is empty, registerTokenToOmotenashi refuses to send, so a
     * token reaches the server only after updateCountry has stored a country.
     */
    private String _country;        // 最後に送信に使用した国情報
    private PushCallback _callback = null;
    /**
     * Private so that the only instance is the one PushHolder creates.
     */
    private PushInternal() {}

    public static PushInternal getInstance() {
        return PushHolder.instance;
    }
    /**
     * ホルダ
     */
    private static class PushHolder {
        /**
         * Holder idiom: the JVM creates the instance when PushHolder is first loaded, on the first
         * getInstance call, and class initialization makes that creation thread-safe without
         * locks.
         */
        private static final PushInternal instance = new PushInternal();
    }

    public static void resetOmotenashi(@NonNull final Omotenashi omotenashiClient) {
        // Lets a new client run the calls that were queued before it existed.
        getInstance().pushApiQueue.dequeAll(omotenashiClient);
    }

    public PushCallback getCallback() {
        return _callback;
    }

    public void initialize(@NonNull final Context context,
                           @Nullable final FirebaseOptions firebaseOptions,
                           @NonNull final PushCallback callback,
                           @NonNull final Omotenashi omotenashiClient) {
        // The callback is replaced on every call, while the Firebase app below is chosen only once
        // per process.
        this._callback = callback;

        // With options, a separately named app is created; without them, the default app is looked
        // up. FirebaseApp.getInstance throws IllegalStateException when no default app exists,
        // which leaves firebaseApp null, keeps isInitialized false and lets a later initialize try
        // again.
        if (firebaseApp == null) {
            try {
                if (firebaseOptions != null) {
                    firebaseApp = FirebaseApp.initializeApp(
                            context,
                            firebaseOptions,
                            FIREBASE_INSTANCE_NAME
                    );
                } else {
                    firebaseApp = FirebaseApp.getInstance();
                }
            } catch (IllegalStateException e) {
                String msg = e.getMessage();
                OmoteLog.e("Firebase initialize error: %s", msg != null ? msg : "no message");
            }
        }

        // The config is stored before the channel is created so getNotificationConfig returns the
        // same values the channel was built from.
        notificationConfig = omotenashiClient.getNotificationConfig();
        // Runs on every initialize, so a changed channel name from the config is applied to the
        // existing channel.
        updateNotificationChannel(context, notificationConfig);

        // Safe to repeat because the method returns early once the receiver exists.
        registerOriginalBroadcastReceiver(context);

        // キューが残っていたら消化する
        pushApiQueue.dequeAll(omotenashiClient);
    }

    /**
     * Before initialize, a config is built from the manifest with the intent proxy activity
     * enabled; it is not stored, so each such call builds a new one.
     */
    public NotificationConfig getNotificationConfig(@NonNull Context context) {
        final NotificationConfig config;
        if (notificationConfig != null) {
            config = notificationConfig;
        } else {
            OmoteLog.d("NotificationConfig has not been initialized, using Generated default NotificationConfig from AndroidManifest.xml.");
            config = new NotificationConfig.Builder(context)
                    .useIntentProxyActivity(true)
                    .build();
        }
        return config;
    }

    /**
     * Omotenashi Push 機能が利用可能か
     *
     * @return 利用可能か
     */
    public boolean isInitialized() {
        return firebaseApp != null;
    }

    /**
     * Three states: no app yet, the app created from supplied options under
     * FIREBASE_INSTANCE_NAME, or any other app, which here is the default one.
     */
    public InitializedStatus getInitializedStatus() {
        if (firebaseApp == null) {
            // Firebase FCM の初期化が行われていない
            return InitializedStatus.NOT_INITIALIZED;
        }
        if (FIREBASE_INSTANCE_NAME.equals(firebaseApp.getName())) {
            // Firebase FCM 初期化済み ユーザーインスタンス
            return InitializedStatus.USER_INIT;
        }
        // Firebase FCM 初期化済み 自動初期化インスタンス
        return InitializedStatus.AUTO_INIT;
    }

    /**
     * 独自のBroadcastReceiverの動的登録を行う
     *
     * @param context Context
     */
    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    private void registerOriginalBroadcastReceiver(@NonNull final Context context) {
        // The receiver is registered on the first call only; later calls keep it. Below API 31, or
        // when the config disables rescheduling, the filter has no actions.
        if (notificationResetReceiver != null) {
            return;
        }
        notificationResetReceiver = new NotificationResetReceiver();

        // IntentFilter の定義
        IntentFilter intentFilter = new IntentFilter();
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                && doRescheduleOnExactAlarmPermissionStateChanged(context)) {
            intentFilter.addAction(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED);
        }

        // Context.RECEIVER_EXPORTED exists only from API 33, so older versions use the overload
        // without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(notificationResetReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(notificationResetReceiver, intentFilter);
        }
    }

    /**
     * 通知を有効化・無効化にするAPIを送信
     *
     * @param context Context
     * @param enabled フラグ
     */
    public void setNotificationsEnabled(@NonNull final Context context, boolean enabled) {
        // The local preference is written at once, before the server call is even queued, so
        // isRemoteNotificationEnabled shows the new value while the request is pending or if it
        // fails.
        PushPreference.setNotificationsEnabled(context, enabled);

        // APIの送信
        pushApiQueue.append(omotenashiClient -> {
            omotenashiClient.sendIsEnablePush(enabled, response -> {
                if (_callback != null) {
                    // The callback is posted to the main thread, as every app callback in this
                    // class is, so app code never runs on the thread that delivered the response.
                    new Handler(Looper.getMainLooper()).post(() ->
                            _callback.onNotificationEnableChanged(PushCallback.Result.getResult(response))
                    );
                }
            });
        });
    }

    public boolean isRemoteNotificationEnabled(@NonNull final Context context) {
        return PushPreference.isNotificationsEnabled(context);
    }

    /**
     * トークンのコールバック及びサーバへの送信
     *
     * @param token トークン
     */
    void registerTokenToOmotenashi(@NonNull final String token) {
        // The app hears about the token only when it differs from the last one queued; the server
        // send below is attempted either way.
        if (isNewToken(token)) {
            if (_callback != null) {
                new Handler(Looper.getMainLooper()).post(() ->
                        _callback.onRegistrationTokenReceived(token)
                );
            }
        }

        // Because _token is updated only when a send is queued, a token dropped here still counts
        // as new next time and the app callback fires for it again.
        if (TextUtils.isEmpty(_country)) {
            OmoteLog.e("国を登録する前にトークンを登録しようとしています。キャンセルしました。");
            return;
        }

        // Reuses the country from the last successful queueing, paired with the new token.
        sendUidAndToken(token, _country);
    }

    /**
     * 通知を有効化・無効化を送信
     *
     * @param enabled 有効化 OR false
     */
    public void sendIsEnablePush(final boolean enabled) {
        pushApiQueue.append(omotenashiClient -> omotenashiClient.sendIsEnablePush(enabled, response -> {
            if (_callback != null) {
                new Handler(Looper.getMainLooper()).post(() ->
                        _callback.onNotificationEnableChanged(PushCallback.Result.getResult(response))
                );
            }
        }));
    }

    /**
     * UID を取得して、トークンと国を登録する
     *
     * @param token   送信するトークン（絶対にnullでは無い）
     * @param country 国（絶対にnullでは無い）
     */
    public void sendUidAndToken(@NonNull final String token, @NonNull final String country) {
        sendUidAndTokenWithListener(token, country, null);
    }

    private void sendUidAndTokenWithListener(@NonNull final String token,
                                             @NonNull final String country,
                                             @Nullable final EventApiListener listener) {
        // Empty values are rejected before any state changes, so _token and _country always
        // describe the last pair actually queued.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(country)) {
            OmoteLog.w("Invalid parameter: token = %s, country = %s (empty string)",
                    token, country);
            return;
        }

        _token = token;          // 最終取得したトークンを保存しておく
        _country = country;      // 最後に送信したカントリーを保存しておく
        // The queued lambda posts the send to the main thread, so the request starts there
        // whichever thread drains the queue.
        pushApiQueue.append(omotenashiClient -> new Handler(Looper.getMainLooper()).post(() ->
                omotenashiClient.sendUidAndToken(token, country, listener)
        ));
    }

    /**
     * Pushイベントの開始処理
     *
     * @param country 国情報
     */
    void startPush(@NonNull final String country) {
        OmoteLog.v("startPush を実行します");
        // The first country update waits 1000 ms; updateCountry posts once more, so the token
        // request starts on the main thread after at least that delay.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            updateCountry(country);
        }, 1000);
    }

    /**
     * インストール/国更新時の対応
     */
    void updateCountry(@NonNull final String country) {
        // Everything below runs on the main thread; if firebaseApp is still null the update is
        // dropped with a log and is not retried here.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (firebaseApp == null) {
                OmoteLog.e("Firebase is not initialized.");
                return;
            }

            // Asks the chosen app for its own messaging component, so with supplied options the
            // token belongs to the named app rather than the default one.
            FirebaseMessaging firebaseMessaging = firebaseApp.get(FirebaseMessaging.class);
            if (firebaseMessaging == null) {
                OmoteLog.e("FirebaseMessaging is not initialized.");
                return;
            }

            firebaseMessaging.getToken().addOnCompleteListener(new OnCompleteInstallListener() {
                @Override
                protected void onTokenReceived(@NonNull String token) {
                    OmoteLog.v("FCMトークンを取得しました");
                    if (isNewToken(token)) {
                        if (_callback != null) {
                            new Handler(Looper.getMainLooper()).post(() ->
                                    _callback.onRegistrationTokenReceived(token)
                            );
                        }
                    }

                    OmoteLog.v("サーバーへ国情報とトークンを送信します");
                    // Unlike registerTokenToOmotenashi, this send passes a listener, and its
                    // result is reported to the app as a country change.
                    sendUidAndTokenWithListener(token, country, response -> {
                        if (_callback != null) {
                            new Handler(Looper.getMainLooper()).post(() ->
                                    _callback.onNotificationCountryChanged(
                                            PushCallback.Result.getResult(response)
                                    )
                            );
                        }
                    });
                }
            });
        });
    }

    /**
     * インテントの処理
     *
     * @param intent インテント
     */
    void processIntent(@NonNull final Context context, @Nullable final Intent intent) {
        // A null callback means initialize has not run, so nothing is processed, not even the
        // pending reschedule below.
        if (_callback == null) {
            OmoteLog.w("PushInternal is not initialized.");
            return;
        }

        // The reschedule check runs before the intent is examined, so it happens on every call,
        // whether or not a notification opened the app, when config enables it and the preference
        // says one is needed.
        if (doRescheduleOnExactAlarmPermissionStateChanged(context)
                && PushPreference.isNeedToReScheduleLocalNotification(context)) {
            rescheduleLocalNotification(context);
        }

        if (intent == null) {
            OmoteLog.v("Application is not launched by notification.");
            return;
        }

        // The local parser returns null unless the intent is typed Local; both results are checked
        // on their own below.
        PushRemoteDataModel remoteDataModel = PushRemoteDataModel.fromIntent(intent);
        PushLocalDataModel localDataModel = PushLocalDataModel.fromIntent(intent);

        Handler handler = new Handler(Looper.getMainLooper());
        if (remoteDataModel != null) {
            handler.post(() -> _callback.onLaunchFromRemotePushNotification(remoteDataModel));

            // The notification ID is stored as a string, but NotificationManager.cancel needs an
            // int: "42" cancels notification 42, while a value that does not parse is only logged
            // and the shown notification stays.
            Optional<Integer> notificationId = UtilDataModelHelper.safeParseInt(remoteDataModel.getNotificationId());
            if (notificationId.isPresent()) {
                removeNotification(context, notificationId.get());
            } else {
                OmoteLog.e("Notification ID (%s) should be an integer.",
                        remoteDataModel.getNotificationId());
            }

            // The launch report goes through the queue, so it reaches the server only when a
            // client drains it; launches from local notifications are not reported.
            pushApiQueue.append(omotenashiClient ->
                    omotenashiClient.sendLaunchFromNotification(remoteDataModel.getMessageId(),
                            remoteDataModel.getMessage(),
                            remoteDataModel.getExtra()
                    ));
        }
        if (localDataModel != null) {
            handler.post(() -> _callback.onLaunchFromLocalNotification(localDataModel));
            Optional<Integer> notificationId = UtilDataModelHelper.safeParseInt(localDataModel.getNotificationId());
            if (notificationId.isPresent()) {
                removeNotification(context, notificationId.get());
            } else {
                OmoteLog.e("Notification ID (%s) should be an integer.",
                        localDataModel.getNotificationId());
            }
        }
    }

    void processIntent(@NonNull final Context context) {
        // Uses the intent held by IntentHolder; when none is held, the call still runs the
        // reschedule check and then stops.
        Intent intent = IntentHolder.getInstance().popIntent();
        processIntent(context, intent);
    }

    private void removeNotification(final @NonNull Context context,
                                    final int notificationId) {
        // Cancels by ID without a tag, so only a notification posted with no tag and this ID is
        // removed.
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.cancel(notificationId);
    }

    /**
     * 取得したトークンの比較
     *
     * @param token トークン
     * @return 新しいトークンか
     */
    public boolean isNewToken(@NonNull final String token) {
        // TextUtils.equals counts two nulls as equal, but a null _token never equals a real token,
        // so the first token seen is always new.
        return !TextUtils.equals(_token, token);
    }

    /**
     * FCMトークン取得処理のコールバック
     */
    abstract static class OnCompleteInstallListener implements OnCompleteListener<String> {
        @Override
        public void onComplete(@NonNull Task<String> task) {
            // Success with a null or empty token is dropped silently, and a failure is only logged
            // with the exception message, so onTokenReceived is called only with a non-empty
            // token, on the main thread.
            if (task.isSuccessful()) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    String token = task.getResult();
                    if (token == null || token.isEmpty()) {
                        return;
                    }
                    onTokenReceived(token);
                });
            } else {
                Exception e = task.getException();
                if (e == null) {
                    OmoteLog.e("FCM token is not registered.");
                } else {
                    String msg = e.getMessage();
                    OmoteLog.e("FCM token is not registered. (%s)", msg != null ? msg : "no message");
                }
            }
        }

        protected abstract void onTokenReceived(@NonNull String token);
    }

    /**
     * Before API 31 exact alarms need no special permission, so true is returned; from API 31
     * AlarmManager reports the current grant.
     */
    public static boolean canScheduleExactAlarms(@NonNull final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        return alarmManager.canScheduleExactAlarms();
    }

    /**
     * A new ConfigModel is built on every call, so the setting is re-read each time.
     */
    public static boolean doRescheduleOnExactAlarmPermissionStateChanged(@NonNull final Context context) {
        return new ConfigModel(context)
                .isRescheduleExactAlarmPermissionStateChanged();
    }

    // 通知チャンネル作成処理
    public static void updateNotificationChannel(@NonNull final Context context, @NonNull NotificationConfig notificationConfig) {
        PushInternal.createNotificationChannel(context, notificationConfig);

    }

    /**
     * Local Notification の再登録
     */
    public static void rescheduleLocalNotification(@NonNull Context context) {
        // Stores a PushPreference entry that removePassedAndSameNotification deletes again at the
        // end of a complete pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PushPreference.setLastCanExactAlarm(context);
        }
        NotificationPool pool = new NotificationPool(context);
        pool.printAllDB();

        Iterator<PushLocalDataModel> iterator = pool.getNotificationObjectListIterator();
        // Every stored entry is rescheduled, including ones whose time has passed; AlarmManager
        // fires past-time alarms at once, and passed entries are then cleared from the pool.
        while (iterator.hasNext()) {
            PushLocalDataModel pushLocalDataModel = iterator.next();
            // A null entry is taken as a broken cursor: the database is recreated and the method
            // returns early, so the remaining entries get no alarm and the preference entry set
            // above is not deleted.
            if (pushLocalDataModel == null) {
                OmoteLog.e("in-app local notification db : cursor may be broken.");
                pool.recreateDB();
                return;
            }
            scheduleLocalNotification(context, pushLocalDataModel);
        }
        // Null means there is no just-shown notification to exclude, so only passed entries are
        // removed.
        removePassedAndSameNotification(context, null);
    }

    /**
     * Local Notification の状態説明文を取得する
     *
     * @param context Context
     * @return String 状態説明
     */
    public static String getLocalNotificationDescription(@NonNull final Context context) {
        NotificationPool pool = new NotificationPool(context);
        return pool.getAllDBDescription();
    }

    /**
     * 未来の通知以外を除外し、パラメタで渡された今表示した通知の一致も除外する
     *
     * @param currentNotification 今表示した通知
     */
    static void removePassedAndSameNotification(@NonNull Context context,
                                                @Nullable PushLocalDataModel currentNotification) {
        NotificationPool pool = new NotificationPool(context);
        pool.removePassedAndSameNotificationFromDB(currentNotification);

        PushPreference.deleteLastCanExactAlarm(context);
    }

    /**
     * The notification is stored in the pool first; pool.add returns null for invalid parameters,
     * and then no alarm is set.
     */
    public static void scheduleLocalNotification(
            @NonNull Context context,
            @Nullable String title,
            @NonNull String message,
            @NonNull Calendar calendar,
            @NonNull String labelId,
            @NonNull LocalNotificationPriority localNotificationPriority,
            int notificationId,
            @Nullable String imagePath,
            @Nullable String extra) {

        NotificationPool pool = new NotificationPool(context);
        PushLocalDataModel pushLocalDataModel = pool.add(title,
                message,
                calendar,
                labelId,
                localNotificationPriority,
                notificationId,
                imagePath,
                extra);
        if (pushLocalDataModel == null) {
            OmoteLog.e("Schedule Local Notification : Invalid Parameter");
            return;
        }
        scheduleLocalNotification(context, pushLocalDataModel);
    }

    // API 31 以降は FLAG_IMMUTABLE を付与する
    private static int getIntentFlags(int flag) {
        // From API 31 every PendingIntent must state its mutability; immutable is used because the
        // intent is complete when it is created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return flag | PendingIntent.FLAG_IMMUTABLE;
        } else {
            return flag;
        }
    }

    /**
     * LocalNotification の登録
     */
    private static void scheduleLocalNotification(@NonNull Context context,
                                                  @NonNull PushLocalDataModel pushLocalDataModel) {
        String labelId = pushLocalDataModel.getId();
        LocalNotificationPriority localNotificationPriority = pushLocalDataModel.getLocalNotificationPriority();

        // The label is folded into the action, and that action is what keeps each label's
        // PendingIntent distinct, because the request code is always 1 and extras are ignored when
        // PendingIntents are matched; two entries with the same label therefore share one alarm.
        String action = NotificationAction.getLocalNotificationActionWithLabel(labelId);
        Intent broadcastIntent = new Intent(context, PushLocalNotificationReceiver.class);
        // The full JSON of the model travels with the broadcast, so the alarm carries every field
        // of the notification.
        String jsonString = pushLocalDataModel.getJsonData().toString();
        broadcastIntent.setAction(action);
        broadcastIntent.putExtra(PushLocalDataModel.LOCAL_DATA_KEY, jsonString);

        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for this action, so scheduling a
        // label again replaces both its extras and its alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                1,
                broadcastIntent,
                getIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT));

        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PushPreference.setLastCanExactAlarm(context);
        }

        // On API 31 and later the mode depends on the exact-alarm grant: with it, exact alarms;
        // without it, inexact alarms the system may delay. In both cases PRIORITY_HIGH selects the
        // AllowWhileIdle variant, which can fire while the device is idle.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (PushInternal.canScheduleExactAlarms(context)) {
                if (localNotificationPriority.equals(LocalNotificationPriority.PRIORITY_HIGH)) {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            pushLocalDataModel.getTimeInMillis(),
                            pendingIntent);
                } else {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                            pushLocalDataModel.getTimeInMillis(),
                            pendingIntent);
                }
            } else {
                OmoteLog.i("Local Notification don't have SCHEDULE_EXACT_ALARM permission");
                // 正確なアラームの権限が無い場合は非正確なアラームで登録する
                if (localNotificationPriority.equals(LocalNotificationPriority.PRIORITY_HIGH)) {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                            pushLocalDataModel.getTimeInMillis(),
                            pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP,
                            pushLocalDataModel.getTimeInMillis(),
                            pendingIntent);
                }
            }
        } else {
            // Below API 31 exact alarms need no grant, so only the priority decides between the
            // idle-capable and the plain exact call.
            if (localNotificationPriority.equals(LocalNotificationPriority.PRIORITY_HIGH)) {
                OmoteLog.i("Local Notification HIGH");
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                        pushLocalDataModel.getTimeInMillis(),
                        pendingIntent);
            } else {
                OmoteLog.i("Local Notification NORMAL");
                alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                        pushLocalDataModel.getTimeInMillis(),
                        pendingIntent);
            }
        }
    }

    /**
     * action must be an action built by getLocalNotificationActionWithLabel, because the
     * database label is extracted back from it.
     */
    public static void completeLocalNotification(@NonNull Context context, @NonNull String action) {
        // The intent repeats the component, action and request code used when scheduling, so
        // FLAG_NO_CREATE finds the existing PendingIntent or returns null when there is none.
        Intent broadcastIntent = new Intent(context, PushLocalNotificationReceiver.class);
        broadcastIntent.setAction(action);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                1,
                broadcastIntent,
                getIntentFlags(PendingIntent.FLAG_NO_CREATE));

        if (pendingIntent != null) {
            pendingIntent.cancel();
        }

        NotificationPool pool = new NotificationPool(context);
        // The pool entry is removed whether or not a PendingIntent was found.
        pool.removeNotificationFromDB(NotificationAction.getLocalNotificationLabelFromAction(action));
    }

    public static boolean cancelLocalNotification(@NonNull Context context, @NonNull String id) {
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        String action = NotificationAction.getLocalNotificationActionWithLabel(id);
        Intent broadcastIntent = new Intent(context, PushLocalNotificationReceiver.class);
        broadcastIntent.setAction(action);

        NotificationPool pool = new NotificationPool(context);
        // The pool entry is removed before the lookup, so the return value reports only whether a
        // PendingIntent was still registered; the entry is gone in both cases.
        pool.removeNotificationFromDB(id);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                1,
                broadcastIntent,
                getIntentFlags(PendingIntent.FLAG_NO_CREATE));
        if (pendingIntent != null) {
            pendingIntent.cancel();
            // Cancelling the PendingIntent alone would not clear the alarm registration, so both
            // are cancelled.
            alarmManager.cancel(pendingIntent);
            return true;
        }
        return false;
    }

    public static void cancelAllLocalNotification(@NonNull Context context) {
        NotificationPool pool = new NotificationPool(context);

        // Same broken-cursor handling as rescheduleLocalNotification: on a null entry the database
        // is recreated, and removeAllNotification below is skipped.
        Iterator<PushLocalDataModel> iterator = pool.getNotificationObjectListIterator();
        while (iterator.hasNext()) {
            PushLocalDataModel pushLocalDataModel = iterator.next();
            if (pushLocalDataModel == null) {
                OmoteLog.e("in-app local notification db : cursor may be broken.");
                pool.recreateDB();
                return;
            }
            cancelLocalNotification(context, pushLocalDataModel.getId());
        }
        // Clears the pool once every listed entry has had its alarm cancelled.
        pool.removeAllNotification();
    }

    public static void removeAllDeliveredNotifications(@NonNull final Context context) {
        NotificationManager manager = getManager(context);
        if (manager == null) {
            return;
        }
        manager.cancelAll();
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public static NotificationManager getManager(@NonNull final Context context) {
        return context.getSystemService(NotificationManager.class);
    }

    /**
     * Any failure, including a package that cannot be found, is logged with its stack trace and
     * rethrown as IllegalStateException, so callers handle a single exception type.
     */
    static int getTargetSdkVersion(@NonNull Context context) throws IllegalStateException {
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), 0);
            return applicationInfo.targetSdkVersion;
        } catch (PackageManager.NameNotFoundException e) {
            OmoteLog.printStackTrace(e);
            throw new IllegalStateException("there is no Package");
        } catch (Exception e) {
            OmoteLog.printStackTrace(e);
            throw new IllegalStateException("there is no PackageManager");
        }
    }

    private static void createNotificationChannel(@NonNull final Context context,
                                                  @NonNull final NotificationConfig notificationConfig) {
        // Channels exist only from API 26. Calling this again with an existing ID updates the
        // name, but a higher importance is not applied to an existing channel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // Importance comes from the config; public lock-screen visibility shows the full content
        // of this channel's notifications on the lock screen.
        NotificationChannel channel = new NotificationChannel(notificationConfig.getNotificationChannelId(),
                notificationConfig.getNotificationName(),
                notificationConfig.getImportance());
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        NotificationManager manager = getManager(context);
        if (manager == null) {
            OmoteLog.e("can not create Notification Channel : NotificationManager is null");
            return;
        }

        manager.createNotificationChannel(channel);

    }
}
