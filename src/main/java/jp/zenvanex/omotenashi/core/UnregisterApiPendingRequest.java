/*
 * Holds the data for one unregister event and turns it into a v1 request once both the API config
 * and an app viewer id are available. The viewer id given to `createRequest` is stored in the
 * `UnregisterApiRequest` and used for its headers. The body is empty apart from what the helper
 * adds for sandbox mode. The request can still be skipped at send time when the latest context no
 * longer has a viewer id.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

class UnregisterApiPendingRequest implements ApiPendingRequest {
    private final Date eventDate;
    private final String uniqueId;
    private final String persistentId;
    private final ApiRequestCallback callback;

    /**
     * Generated once here, so the id stays stable across any requests built from this pending
     * request.
     */
    private final String requestId = IdentifierUtil.createApiRequestId();

    public UnregisterApiPendingRequest(Date eventDate,
                                       String uniqueId,
                                       String persistentId,
                                       ApiRequestCallback callback) {
        this.eventDate = eventDate;
        this.uniqueId = uniqueId;
        this.persistentId = persistentId;
        this.callback = callback;
    }

    @Override
    public ApiRequest createRequest(Context context, ApiConfig config, String appViewerId) {
        // Unlike the session request, this one also needs a viewer id, and `TextUtils.isEmpty`
        // rejects both null and "". The log includes the viewer id so the failing input can be
        // seen.
        if (!ApiConfig.isInitialized(config) || TextUtils.isEmpty(appViewerId)) {
            OmoteLog.w(
                    "Insufficient parameters are provided for Unregister API request: appID=%d, appViewerID=%s",
                    config == null ? 0 : config.getAppId(),
                    appViewerId
            );
            return null;
        }

        return new UnregisterApiRequest(
                context,
                config,
                appViewerId,
                this
        );
    }

    static class UnregisterApiRequest implements ApiRequest {
        private static final String URI_RELATIVE_PATH = "v1/Unregister";

        private final Context context;
        private final ApiConfig config;
        private final String appViewerId;
        private final UnregisterApiPendingRequest pendingRequest;

        UnregisterApiRequest(Context context, ApiConfig config, String appViewerId, UnregisterApiPendingRequest pendingRequest) {
            this.context = context;
            this.config = config;
            this.appViewerId = appViewerId;
            this.pendingRequest = pendingRequest;
        }

        @Override
        public String getRequestId() {
            return pendingRequest.requestId;
        }

        @Override
        public ApiRequestType getType() {
            return ApiRequestType.UNREGISTER;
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
            // The v1 headers take the viewer id captured when the request was created, in place of
            // the user and device ids used by v2.
            return ApiRequestHelper.createV1Headers(
                    context,
                    config,
                    pendingRequest.eventDate,
                    appViewerId,
                    pendingRequest.uniqueId,
                    pendingRequest.persistentId,
                    connectionTimeoutMsec
            );
        }

        @Override
        public byte[] getBody() {
            // No parameters are sent, but the sandbox flag is still passed to the helper.
            return ApiRequestHelper.createBody(Collections.emptyMap(), config.isSandbox());
        }

        @Override
        public boolean shouldSkip(ApiContext latestCurrentContext) {
            // The check runs against the latest context, not the viewer id captured at creation.
            // If the context's viewer id has since become null or "", the request is skipped even
            // though it was built with one.
            return TextUtils.isEmpty(latestCurrentContext.getAppViewerId());
        }

        @Override
        public ApiContext updateContext(ApiContext.Editor contextEditor) {
            // The context is built from the editor without changes.
            return contextEditor.build();
        }
    }
}
