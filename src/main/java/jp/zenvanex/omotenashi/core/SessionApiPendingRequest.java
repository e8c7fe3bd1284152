/*
 * Holds the data for one session event and turns it into a sendable request once the API config is
 * ready. The constructor captures the event time, identifiers, notification status and callback.
 * `createRequest` then wraps this pending request in a `SessionApiRequest` only when the config is
 * initialized. That request reads the pending request's fields directly to build the v2 URI,
 * headers and a body with one parameter. It is never skipped and leaves the API context as the
 * editor holds it.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.net.Uri;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class SessionApiPendingRequest implements ApiPendingRequest {
    private final Date eventDate;
    private final String userId;
    private final String deviceId;
    private final String uniqueId;
    private final String persistentId;
    private final NotificationStatus notificationStatus;
    private final ApiRequestCallback callback;

    /**
     * Generated once per pending request, so every request built from the same pending request
     * reports the same id.
     */
    private final String requestId = IdentifierUtil.createApiRequestId();

    SessionApiPendingRequest(Date eventDate,
                             String userId,
                             String deviceId,
                             String uniqueId,
                             String persistentId,
                             NotificationStatus notificationStatus,
                             ApiRequestCallback callback) {
        this.eventDate = eventDate;
        this.userId = userId;
        this.deviceId = deviceId;
        this.uniqueId = uniqueId;
        this.persistentId = persistentId;
        this.notificationStatus = notificationStatus;
        this.callback = callback;
    }

    @Override
    public ApiRequest createRequest(Context context, ApiConfig config, String appViewerId) {
        // When the config is missing or not initialized, the app id is logged as 0 for a null
        // config. Null is returned, so callers must treat null as "cannot send yet".
        if (!ApiConfig.isInitialized(config)) {
            OmoteLog.w(
                    "Insufficient parameters are provided for Session API request: appID=%d",
                    config == null ? 0 : config.getAppId()
            );
            return null;
        }

        return new SessionApiRequest(
                context,
                config,
                this
        );
    }

    /**
     * Keeps a reference to the enclosing pending request instead of copying its fields, so every
     * getter reads the values captured at construction.
     */
    static class SessionApiRequest implements ApiRequest {
        private static final String URI_RELATIVE_PATH = "v2/session";

        private final Context context;
        private final ApiConfig config;
        private final SessionApiPendingRequest pendingRequest;

        SessionApiRequest(Context context, ApiConfig config, SessionApiPendingRequest pendingRequest) {
            this.context = context;
            this.config = config;
            this.pendingRequest = pendingRequest;
        }

        @Override
        public String getRequestId() {
            return pendingRequest.requestId;
        }

        @Override
        public ApiRequestType getType() {
            return ApiRequestType.SESSION;
        }

        @Override
        public ApiRequestCallback getCallback() {
            return pendingRequest.callback;
        }

        @Override
        public Uri getUri() {
            return ApiRequestHelper.getUri(config.getServerUrl(), URI_RELATIVE_PATH);
        }

        @Override
        public Map<String, String> getHeaders(int connectionTimeoutMsec) {
            // The v2 headers carry the captured event date and all four identifiers. The timeout
            // comes from the caller at send time, not from the pending request.
            return ApiRequestHelper.createV2Headers(
                    context,
                    config,
                    pendingRequest.eventDate,
                    pendingRequest.userId,
                    pendingRequest.deviceId,
                    pendingRequest.uniqueId,
                    pendingRequest.persistentId,
                    connectionTimeoutMsec
            );
        }

        @Override
        public byte[] getBody() {
            Map<String, String> parameters = new HashMap<>();
            // `notificationStatus` must be non-null here, or `getRawValue` throws a
            // NullPointerException. Its raw value is sent as a decimal string.
            parameters.put("notificationStatus", String.valueOf(pendingRequest.notificationStatus.getRawValue()));

            return ApiRequestHelper.createBody(parameters, config.isSandbox());
        }

        @Override
        public boolean shouldSkip(ApiContext latestCurrentContext) {
            // Session requests are sent regardless of the latest context.
            return false;
        }

        @Override
        public ApiContext updateContext(ApiContext.Editor contextEditor) {
            // The context is built from the editor without changes.
            return contextEditor.build();
        }
    }
}
