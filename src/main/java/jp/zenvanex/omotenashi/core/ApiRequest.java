package jp.zenvanex.omotenashi.core;

import android.net.Uri;

import java.util.Map;

/**
 * Headers depend on the retry count so that each attempt can send its own Retry-count.
 */
interface ApiRequest {
    String getRequestId();

    ApiRequestType getType();

    Uri getUri();

    Map<String, String> getHeaders(int retryCount);

    byte[] getBody();

    ApiRequestCallback getCallback();

    boolean shouldSkip(ApiContext context);

    /**
     * Create ApiContext suitable for this request.
     *
     * @param contextEditor editor to manipulate context
     * @return updated ApiContext
     */
    ApiContext updateContext(ApiContext.Editor contextEditor);
}
