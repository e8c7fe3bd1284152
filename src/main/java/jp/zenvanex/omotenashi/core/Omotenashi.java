/*
 * Public entry point of the SDK. It holds a Component that supplies the preference store, API
 * client, config and callback, and turns each report into a call on the ApiClient. Session and
 * event reports build a pending request and enqueue it under a name; conversion calls
 * ApiClient.notifyConversion, and unregistration sends directly. initializeApiConfig has to run
 * before event requests can be built, because EventApiPendingRequest.createRequest returns null
 * without an initialized config. Responses pass through onRequestResponse, which wraps each one in
 * a RequestResponse for the current CallbackBlock; per-call listeners are notified in addition.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;
import java.util.UUID;

import jp.zenvanex.omotenashi.InitConfig;
import jp.zenvanex.omotenashi.NotificationConfig;
import jp.zenvanex.omotenashi.push.Push;

import org.json.JSONObject;

/**
 * オモテナシの通信処理などを実行するクラス<br>
 */
@SuppressWarnings("WeakerAccess")
public final class Omotenashi {

    @NonNull
    private final Component component;

    /**
     * コンストラクタ
     *
     * @param activity started activity
     * @param config   NotificationConfig
     */
    public Omotenashi(@NonNull Context activity, @NonNull NotificationConfig config) {
        // The version is logged before the Component is built and shows only when debug logging is
        // already on.
        OmoteLog.i("Omotenashi SDK version: %s", getSdkVersion());
        component = new Component(activity, config);
    }

    /**
     * デバッグログの出力を有効にする.
     *
     * @param enabled trueでデバッグモード有効
     */
    public static void setDebugLogEnabled(boolean enabled) {
        OmoteLog.setDebugLogEnabled(enabled);
    }

    /**
     * オモテナシ SDK のバージョンを取得
     *
     * @return オモテナシ SDKのバージョン
     */
    @NonNull
    @Keep
    public static String getSdkVersion() {
        return "4.43.0";
    }

    /**
     * Replaces the component's config; getServerUrl, isSandbox and getAppId read from the config
     * set here.
     */
    public void initializeApiConfig(@NonNull Context context, @NonNull InitConfig config) {
        ApiConfig apiConfig = new ApiConfig(context, config);
        component.setApiConfig(apiConfig);
    }

    /**
     * app_viewer_id を返す
     *
     * @return app_viewer_id, 未取得の場合は空文字
     */
    @NonNull
    public String getAppViewerId() {
        // The client may not have a viewer ID yet; null is mapped to the empty string so callers
        // need no null check.
        String appViewerId = component.getApiClient().getAppViewerId();
        if (appViewerId == null) {
            return "";
        }
        return appViewerId;
    }

    /**
     * omotenashi_id を返す
     *
     * @return UUID
     */
    @NonNull
    public String getUniqueId() {
        // Preference creates and stores a random UUID on the first read, then returns the stored
        // value.
        return component.getPreference().getOmotenashiId();
    }


    /**
     * 通知設定
     *
     * @return NotificationConfig
     */
    @NonNull
    public NotificationConfig getNotificationConfig() {
        return component.getNotificationConfig();
    }

    /**
     * コンバージョンを通知する
     *
     * @param label       ラベル
     * @param pushSection プッシュのセクション
     */
    public void sendConversion(@NonNull String label, @NonNull String pushSection) {
        // sendConversion and sendSession return early when requests are disabled; the event and
        // unregister methods in this class do not read the flag.
        if (!component.getPreference().isRequestEnabled()) {
            OmoteLog.i("API 通信モードが停止されているため、インストール計測を行いません。");
            return;
        }
        // Push.startPush receives the section before the conversion is sent, and only when
        // requests are enabled.
        Push.startPush(pushSection);
        ApiClient apiClient = component.getApiClient();
        apiClient.notifyConversion(component.getContext(), label);
    }

    /**
     * セッションを報告する
     *
     * @param label           ラベル
     * @param viewControllers セッションリクエストに渡す値
     */
    public void sendSession(
            @NonNull String label,
            @NonNull String viewControllers
    ) {
        if (!component.getPreference().isRequestEnabled()) {
            OmoteLog.i("API 通信モードが停止されているため、インストール計測を行いません。");
            return;
        }
        // The notification status is read at call time, so the session reports the permission
        // state when it was queued.
        ApiPendingRequest apiPendingRequest = new SessionApiPendingRequest(
                new Date(),
                label,
                viewControllers,
                component.getPreference().getOmotenashiId(),
                component.getPersistentId(),
                NotificationStatus.getCurrentStatus(component.getContext()),
                this::onRequestResponse
        );
        // A fresh random UUID names each session request, unlike the fixed names the event methods
        // pass.
        component.getApiClient().enqueuePendingRequest(
                component.getContext(),
                UUID.randomUUID().toString(),
                apiPendingRequest
        );
    }

    /**
     * プッシュ通知からアプリが起動されたことをサーバーに通知する
     *
     * @param ident   ラベルとしてサーバー側で保存される。 (ex:ver1.2)
     * @param orderId 計測単位。アプリごとに任意の値を指定する。
     * @param params  プッシュ通知のカスタムデータ
     */
    public void sendLaunchFromNotification(
            @NonNull String ident,
            @NonNull String orderId,
            @Nullable JSONObject params
    ) {
        // Following the factory's parameter order, ident becomes the label, orderId becomes
        // itemName, and the params JSON (empty when params is null) becomes sku.
        final ApiPendingRequest apiPendingRequest =
                EventApiPendingRequest.createLaunchFromNotificationApiPendingRequest(
                        new Date(),
                        component.getPreference().getOmotenashiId(),
                        component.getPersistentId(),
                        ident,
                        orderId,
                        params == null ? "" : params.toString(),
                        this::onRequestResponse
                );
        component.getApiClient().enqueuePendingRequest(
                component.getContext(),
                "LaunchFromNotification",
                apiPendingRequest
        );
    }



    /**
     * 端末のトークンと国コードを通知する。<br>
     * トークンか国コードが空の場合は通信しない。
     *
     * @param token    デバイストークン
     * @param country  国コード
     * @param listener 結果通知用リスナー
     */
    public void sendUidAndToken(
            @Nullable String token,
            @Nullable String country,
            @Nullable EventApiListener listener
    ) {
        // TextUtils.isEmpty rejects both null and empty values, and the listener is not called
        // when this returns early.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(country)) {
            OmoteLog.e("国もしくはトークンが空です。キャンセルしました。");
            return;
        }
        ApiPendingRequest apiPendingRequest =
                EventApiPendingRequest.createRegisterTokenApiPendingRequest(
                        new Date(),
                        component.getPreference().getOmotenashiId(),
                        component.getPersistentId(),
                        token,
                        country,
                        responses -> {
                            // The global callback runs before the listener, so a CallbackBlock
                            // sees the response first.
                            onRequestResponse(responses);
                            OmoteLog.v("通信処理が完了しました");
                            if (listener != null) {
                                listener.onRequestResult(responses.getResultType());
                            }
                        });
        component.getApiClient().enqueuePendingRequest(
                component.getContext(),
                "RegisterToken",
                apiPendingRequest
        );
    }


    /**
     * プッシュ通知の許諾状態をサーバーに通知する
     *
     * @param enabled  プッシュ通知が許諾されているかどうか
     * @param listener 結果通知用リスナー
     */
    public void sendIsEnablePush(boolean enabled, @Nullable EventApiListener listener) {
        // Unlike sendUidAndToken there is no early return, and this request's delegate never skips
        // it.
        ApiPendingRequest apiPendingRequest =
                EventApiPendingRequest.createSetEnableApiPendingRequest(
                        new Date(),
                        component.getPreference().getOmotenashiId(),
                        component.getPersistentId(),
                        enabled,
                        responses -> {
                            onRequestResponse(responses);
                            if (listener != null) {
                                listener.onRequestResult(responses.getResultType());
                            }
                        });
        component.getApiClient().enqueuePendingRequest(
                component.getContext(),
                "IsEnablePush",
                apiPendingRequest
        );
    }

    /**
     * SDK による通信が有効か
     *
     * @return SDK による通信の設定値
     */
    public boolean isRequestEnabled() {
        return component.getPreference().isRequestEnabled();
    }

    /**
     * SDK による通信の有効・無効を変更する。初期値は enabled
     *
     * @param enabled 通信が有効の場合 True
     */
    public void setRequestEnabled(boolean enabled) {
        component.getPreference().setRequestEnabled(enabled);
    }

    /**
     * 端末の登録を解除する
     *
     * @param force    true の場合はサーバーに通知せずに解除する
     * @param listener 解除完了通知用リスナー
     */
    public void unregister(boolean force, @Nullable UnregisterApiListener listener) {
        final ApiClient apiClient = component.getApiClient();
        final String appViewerId = apiClient.getAppViewerId();
        // The server is contacted only when the call is not forced and a non-empty viewer ID
        // exists; otherwise the uninstall is recorded locally at once and reported as success
        // without any request.
        if (!force && appViewerId != null && !appViewerId.isEmpty()) {
            UnregisterApiPendingRequest apiPendingRequest = new UnregisterApiPendingRequest(
                    new Date(),
                    component.getPreference().getOmotenashiId(),
                    component.getPersistentId(),
                    responses -> {
                        // SKIPPED counts as success alongside SUCCESS; every other result reports
                        // false and leaves the uninstall unrecorded.
                        switch (responses.getResultType()) {
                            case SUCCESS:
                            case SKIPPED:
                                apiClient.notifyUninstall();
                                if (listener != null) {
                                    listener.onUnregistered(true);
                                }
                                break;
                            default:
                                if (listener != null) {
                                    listener.onUnregistered(false);
                                }
                        }
                        // Here the global callback runs after the listener, the reverse of the
                        // order in the event methods.
                        onRequestResponse(responses);
                    }
            );
            // A false return from send means the request did not go out, so the listener gets
            // false right away.
            if (!apiClient.send(component.getContext(), apiPendingRequest)) {
                // 修復が不能な問題が発生したため、以後の通信系の処理ができないことを通知する
                if (listener != null) {
                    listener.onUnregistered(false);
                }
                return;
            }
        } else {
            apiClient.notifyUninstall();
            if (listener != null) {
                listener.onUnregistered(true);
            }
        }
    }

    /**
     * Omotenashi の Server URL を取得する
     *
     * @return server url, ApiConfig が未設定の場合は空文字
     */
    @NonNull
    public String getServerUrl() {
        // Returns the empty string before initializeApiConfig; isSandbox and getAppId likewise
        // fall back to false and 0.
        final ApiConfig apiConfig = component.getApiConfig();
        if (apiConfig != null) {
            return apiConfig.getServerUrl();
        }
        return "";
    }

    /**
     * コールバックを設定する
     *
     * @param callback レスポンスの取得時に呼び出される {@link CallbackBlock}
     */
    public void setCallbackBlock(@Nullable CallbackBlock callback) {
        component.setCallbackBlock(callback);
    }

    /**
     * ApiConfig.isSandbox の値を返す
     *
     * @return ApiConfig.isSandbox の値
     */
    @Keep
    public boolean isSandbox() {
        ApiConfig apiConfig = component.getApiConfig();
        return (apiConfig != null) && apiConfig.isSandbox();
    }

    /**
     * ApiConfig.appId の値を返す
     *
     * @return ApiConfig.appId の値
     */
    @Keep
    public int getAppId() {
        ApiConfig apiConfig = component.getApiConfig();
        return (apiConfig == null) ? 0 : apiConfig.getAppId();
    }


    // Methods
    //-----------------------------------------

    private void onRequestResponse(@NonNull ApiResponse response) {
        final RequestResponse requestResponse = new RequestResponse(response);
        // The CallbackBlock is read when each response arrives, so setCallbackBlock also affects
        // requests already queued; with none set, nothing is delivered.
        final CallbackBlock callbackBlock = component.getCallbackBlock();
        if (callbackBlock != null) {
            callbackBlock.onRequestResult(requestResponse);
        }
    }

}
