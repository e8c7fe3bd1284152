/*
 * Describes the three measurement events the SDK reports (launch from notification, token
 * registration, push enablement) as pending requests that become HTTP requests to the
 * v1/MeasurementEvent endpoint. A static factory fixes the event type, the field values and a
 * ContextDelegate. createRequest later pairs the pending request with an ApiConfig and an app
 * viewer ID to build an EventApiRequest, or returns null when either is missing. The
 * EventApiRequest builds its URI query, headers and body from the pending request's fields. It
 * routes shouldSkip and updateContext through the delegate, so a token registration can be dropped
 * when the stored context already holds the same values.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/* package */ class EventApiPendingRequest implements ApiPendingRequest {

    /**
     * Sent as the sku of every IS_ENABLE_PUSH event, as the string "1".
     */
    private static final int EVENT_OS_CODE = 1;

    /**
     * Per-event hook that decides from the stored ApiContext whether a request is needed and what
     * context to write back; the viewer ID it receives is the one EventApiRequest captured in
     * createRequest.
     */
    private interface ContextDelegate {
        boolean shouldSkip(ApiContext current, String currentViewerId);

        ApiContext updateContext(ApiContext.Editor editor, String appViewerId);

        /**
         * Default delegate: it never skips, and it builds the editor without setting any field on
         * it.
         */
        static ContextDelegate standardDelegate() {
            return new ContextDelegate() {
                @Override
                public boolean shouldSkip(ApiContext current, String currentViewerId) {
                    return false;
                }

                @Override
                public ApiContext updateContext(ApiContext.Editor editor, String appViewerId) {
                    return editor.build();
                }
            };
        }
    }

    /* package */ enum EventType {
        /**
         * The numeric id goes into both the EVENT_ID query parameter and the body; the action
         * string goes into the body only.
         */
        LAUNCH_FROM_NOTIFICATION(10001, "LaunchFromNotification"),
        REGISTER_TOKEN(10002, "PushDeviceTokenReceived"),
        IS_ENABLE_PUSH(10003, "IsEnabledPush"),
        ;

        private final int id;
        private final String action;

        EventType(int id, String action) {
            this.id = id;
            this.action = action;
        }

        public int getId() {
            return id;
        }

        public String getAction() {
            return action;
        }
    }

    private final EventType type;

    /**
     * Generated once per pending request, so every EventApiRequest built from it by repeated
     * createRequest calls reports the same ID.
     */
    private final String requestId = IdentifierUtil.createApiRequestId();
    /**
     * eventDate, uniqueId and persistentId feed only the headers; label, sku, itemName and orderId
     * feed only the body, and each factory fills these body slots differently.
     */
    private final Date eventDate;
    private final String uniqueId;
    private final String persistentId;
    private final String label;
    private final String sku;
    private final String itemName;
    private final String orderId;

    private final ApiRequestCallback callback;
    private final ContextDelegate contextDelegate;

    /* package */ EventApiPendingRequest(
            @NonNull EventType type,
            @NonNull Date eventDate,
            @NonNull String uniqueId,
            @NonNull String persistentId,
            @Nullable String label,
            @NonNull String sku,
            @Nullable String itemName,
            @NonNull String orderId,
            @Nullable ApiRequestCallback callback,
            @NonNull ContextDelegate contextDelegate
    ) {
        this.type = type;
        this.eventDate = eventDate;
        this.uniqueId = uniqueId;
        this.persistentId = persistentId;
        this.label = label;
        this.sku = sku;
        this.itemName = itemName;
        this.orderId = orderId;
        this.callback = callback;
        this.contextDelegate = contextDelegate;
    }

    /**
     * Launch event: orderId is always empty. As called from Omotenashi.sendLaunchFromNotification,
     * the caller's ident becomes the label, its orderId arrives as itemName and the JSON params
     * string arrives as sku.
     */
    public static ApiPendingRequest createLaunchFromNotificationApiPendingRequest(
            @NonNull Date eventDate,
            @NonNull String uniqueId,
            @NonNull String persistentId,
            @Nullable String label,
            @Nullable String itemName,
            @NonNull String sku,
            @Nullable ApiRequestCallback callback
    ) {
        return new EventApiPendingRequest(
                EventType.LAUNCH_FROM_NOTIFICATION,
                eventDate,
                uniqueId,
                persistentId,
                label,
                sku,
                itemName,
                "",
                callback,
                ContextDelegate.standardDelegate()
        );
    }

    /**
     * Token registration reuses the body slots: itemName carries the device token and orderId
     * carries the country code, with an empty sku and no label.
     */
    public static ApiPendingRequest createRegisterTokenApiPendingRequest(
            @NonNull Date eventDate,
            @NonNull String uniqueId,
            @NonNull String persistentId,
            @NonNull String deviceToken,
            @NonNull String country,
            @Nullable ApiRequestCallback callback
    ) {
        return new EventApiPendingRequest(
                EventType.REGISTER_TOKEN,
                eventDate,
                uniqueId,
                persistentId,
                null,
                "",
                deviceToken,
                country,
                callback,
                new ContextDelegate() {
                    @Override
                    public boolean shouldSkip(ApiContext current, String currentViewerId) {
                        // All three values must match to skip, so a change to any one of them,
                        // including a new app viewer ID, sends the request; TextUtils.equals
                        // treats two nulls as equal but null and a non-empty token as different.
                        if (TextUtils.equals(deviceToken, current.getToken())
                                && TextUtils.equals(country, current.getCountry())
                                && TextUtils.equals(currentViewerId, current.getAppViewerId())) {
                            // token/country/app viewer ID が更新されていないときは通信しない
                            OmoteLog.i("Token and country are not changed. skip token registration.");
                            OmoteLog.v("トークン/国/AppViewerId に変化がなかったため通信をキャンセルします");
                            return true;
                        }
                        return false;
                    }

                    @Override
                    public ApiContext updateContext(
                            ApiContext.Editor editor,
                            String appViewerId
                    ) {
                        // Storing the token, country and viewer ID sent here is what lets
                        // shouldSkip drop a later registration with the same three values.
                        return editor
                                .setToken(deviceToken)
                                .setCountry(country)
                                .setAppViewerId(appViewerId)
                                .build();
                    }
                }
        );
    }

    /**
     * Push-enablement event: sku is always "1" from EVENT_OS_CODE and itemName is "ON" or "OFF",
     * with no label or order ID.
     */
    public static ApiPendingRequest createSetEnableApiPendingRequest(
            @NonNull Date eventDate,
            @NonNull String uniqueId,
            @NonNull String persistentId,
            boolean enabled,
            @Nullable ApiRequestCallback callback
    ) {
        return new EventApiPendingRequest(
                EventType.IS_ENABLE_PUSH,
                eventDate,
                uniqueId,
                persistentId,
                null,
                String.valueOf(EVENT_OS_CODE),
                enabled ? "ON" : "OFF",
                "",
                callback,
                ContextDelegate.standardDelegate()
        );
    }

    @Override
    public @Nullable
    ApiRequest createRequest(
            @NonNull Context context,
            @Nullable ApiConfig apiConfig,
            @Nullable String appViewerId
    ) {
        // Returns null instead of a request when the config is not initialized or the viewer ID is
        // null or empty; the log shows appID 0 when the config itself is null.
        if (!ApiConfig.isInitialized(apiConfig) || TextUtils.isEmpty(appViewerId)) {
            // insufficient parameters
            OmoteLog.w(
                    "Insufficient parameters are provided for Event API request: appID=%d, appViewerID=%s",
                    apiConfig == null ? 0 : apiConfig.getAppId(), appViewerId
            );
            return null;
        }
        // The viewer ID is captured here and reused by shouldSkip and updateContext rather than
        // read again later.
        return new EventApiRequest(type, context, apiConfig, appViewerId, this);
    }

    /* package */ static class EventApiRequest implements ApiRequest {
        private static final String URI_RELATIVE_PATH = "v1/MeasurementEvent";

        private final EventType type;
        private final Context context;
        private final ApiConfig config;
        private final String appViewerId;

        private final EventApiPendingRequest pendingRequest;

        /* package */ EventApiRequest(
                EventType type,
                @NonNull Context context,
                @NonNull ApiConfig config,
                @NonNull String appViewerId,
                @NonNull EventApiPendingRequest pendingRequest
        ) {
            this.type = type;
            this.context = context;
            this.config = config;
            this.appViewerId = appViewerId;
            this.pendingRequest = pendingRequest;
        }

        @Override
        public @NonNull String getRequestId() {
            return pendingRequest.requestId;
        }

        @Override
        public @NonNull ApiRequestType getType() {
            // The trailing throw is reached only if a constant is added to EventType without a
            // matching case here.
            switch (type) {
                case REGISTER_TOKEN:
                    return ApiRequestType.REGISTER_TOKEN;
                case IS_ENABLE_PUSH:
                    return ApiRequestType.SEND_ENABLE_PUSH;
                case LAUNCH_FROM_NOTIFICATION:
                    return ApiRequestType.LAUNCH_FROM_NOTIFICATION;
            }
            throw new IllegalStateException("Invalid Event Type: " + type);
        }

        @Override
        public @Nullable ApiRequestCallback getCallback() {
            return pendingRequest.callback;
        }

        @Override
        public @NonNull Uri getUri() {
            final Map<String, String> parameters = new HashMap<>();
            // The only query parameter is the event's numeric ID, e.g. EVENT_ID=10002 for token
            // registration.
            parameters.put("EVENT_ID", String.valueOf(type.getId()));

            return ApiRequestHelper.getUri(config.getServerUrl(), URI_RELATIVE_PATH, parameters);
        }

        @Override
        public @NonNull Map<String, String> getHeaders(int retryCount) {
            // retryCount is passed through, so the headers are rebuilt on each attempt, while the
            // event date stays the one fixed when the pending request was created.
            return ApiRequestHelper.createV1Headers(
                    context,
                    config,
                    pendingRequest.eventDate,
                    appViewerId,
                    pendingRequest.uniqueId,
                    pendingRequest.persistentId,
                    retryCount
            );
        }

        @Override
        public @NonNull byte[] getBody() {
            // The numeric and null arguments after itemName are the same for every event type;
            // only the sandbox flag comes from the config.
            return ApiRequestHelper.createMeasurementEventBody(
                    type.getId(),
                    type.getAction(),
                    pendingRequest.label,
                    pendingRequest.orderId,
                    pendingRequest.sku,
                    pendingRequest.itemName,
                    0.0,
                    0,
                    null,
                    config.isSandbox()
            );
        }

        @Override
        public boolean shouldSkip(@NonNull ApiContext current) {
            // Calls the per-event hook with the viewer ID captured in createRequest; only the
            // token-registration delegate can return true.
            return pendingRequest.contextDelegate.shouldSkip(current, appViewerId);
        }

        @Override
        public ApiContext updateContext(@NonNull ApiContext.Editor editor) {
            return pendingRequest.contextDelegate.updateContext(editor, appViewerId);
        }
    }
}
