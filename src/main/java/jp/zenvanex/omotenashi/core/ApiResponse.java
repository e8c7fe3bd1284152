/*
 * Wraps the outcome of one attempt at an ApiRequest: the request, its retry count, the HTTP
 * status, response body and any exception, plus a result type fixed at creation. fromResponse
 * counts a result as a success only when there is no exception and the status is 2xx, while
 * withSkipped marks a request that was never sent. The accessors rebuild the sent headers and body
 * from the request for reporting.
 */
package jp.zenvanex.omotenashi.core;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

class ApiResponse {

    private final ApiResultType resultType;

    private final ApiRequest request;
    private final int retryCount;

    private final int statusCode;
    private final String responseBody;
    private final Exception error;


    public static ApiResponse fromResponse(ApiRequest request, int retryCount, int statusCode, String responseBody, Exception error) {
        ApiResultType resultType;
        // A 204 with no exception is SUCCESS; a 304, a 404, or status 0 with an exception are
        // FAILURE.
        if (error == null && statusCode >= HttpURLConnection.HTTP_OK && statusCode < HttpURLConnection.HTTP_MULT_CHOICE) {
            resultType = ApiResultType.SUCCESS; // 2xx
        } else {
            resultType = ApiResultType.FAILURE;
        }
        return new ApiResponse(resultType, request, retryCount, statusCode, responseBody, error);
    }

    public static ApiResponse withSkipped(ApiRequest request) {
        // A skipped response has status 0 and no error, so shouldRetry returns false for it.
        return new ApiResponse(ApiResultType.SKIPPED, request, 0, 0, null, null);
    }

    private ApiResponse(ApiResultType resultType, ApiRequest request, int retryCount, int statusCode, String responseBody, Exception error) {
        this.resultType = resultType;
        this.request = request;
        this.retryCount = retryCount;
        this.statusCode = statusCode;
        this.responseBody = responseBody;
        this.error = error;
    }

    Map<String, String> getRequestHeaders() {
        // The headers are rebuilt from the request using the stored retry count of this attempt.
        return this.request.getHeaders(retryCount);
    }

    Map<String, String> getRequestBody() {
        // Values stay URL-encoded, and a body "ACTION=buy&LABEL=" gives only {ACTION=buy}, because
        // "LABEL=" splits into a single element and is dropped.
        String[] kvs = stringFromBytes(this.request.getBody()).split("&");
        Map<String, String> bodyMap = new HashMap<>(kvs.length);

        for (String s : kvs) {
            String[] t = s.split("=");
            if (t.length >= 2) {
                bodyMap.put(t[0], t[1]);
            }
        }

        return bodyMap;
    }


    public int getStatusCode() {
        return statusCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public Exception getError() {
        return error;
    }

    public String getRequestPath() {
        String requestPath = request.getUri().getPath();
        if (requestPath != null) {
            return requestPath;
        }
        return "";
    }

    public ApiRequestType getRequestType() {
        return request.getType();
    }

    public ApiResultType getResultType() {
        return resultType;
    }

    public boolean shouldRetry() {
        // Retries follow an exception or a 5xx status only: 503 returns true, while 404 returns
        // false.
        return error != null || statusCode >= HttpURLConnection.HTTP_INTERNAL_ERROR;
    }

    private String stringFromBytes(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

}
