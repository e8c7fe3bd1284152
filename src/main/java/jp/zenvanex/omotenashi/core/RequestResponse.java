/*
 * Public snapshot of one API exchange, handed to the app's CallbackBlock. The constructor copies
 * the request headers, body, path, response body, status code and result type out of an
 * ApiResponse, converting the internal ApiRequestType into the public RequestType. The getters
 * return those stored values, with getResponse mapping a null body to the empty string.
 */
package jp.zenvanex.omotenashi.core;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * Callback からのレスポンスを表す
 */
public class RequestResponse {

    /**
     * Public mirror of ApiRequestType; e.g. REGISTER_TOKEN becomes DEVICE_TOKEN_RECEIVED and
     * LAUNCH_FROM_NOTIFICATION becomes LAUNCH_FROM_PUSH.
     */
    public enum RequestType {
        SESSION,
        LAUNCH_FROM_PUSH,
        DEVICE_TOKEN_RECEIVED,
        IS_ENABLED_PUSH,
        UNREGISTER,
        UNDEFINED,
        ;

        private static @NonNull
        RequestType fromApiRequestType(@NonNull ApiRequestType type) {
            switch (type) {
                case SESSION:
                    return SESSION;
                case LAUNCH_FROM_NOTIFICATION:
                    return LAUNCH_FROM_PUSH;
                case REGISTER_TOKEN:
                    return DEVICE_TOKEN_RECEIVED;
                case SEND_ENABLE_PUSH:
                    return IS_ENABLED_PUSH;
                case UNREGISTER:
                    return UNREGISTER;
                // Any ApiRequestType without a case, including ones added later, falls through to
                // UNDEFINED instead of failing.
                default:
            }
            return UNDEFINED;
        }
    }

    private final Map<String, String> headers;
    private final Map<String, String> body;
    private final String endpoint;
    private final String response;
    private final int statusCode;

    private final RequestType requestType;
    private final ApiResultType resultType;

    /* package */ RequestResponse(@NonNull ApiResponse response) {
        headers = response.getRequestHeaders();
        body = response.getRequestBody();
        endpoint = response.getRequestPath();
        this.response = response.getResponseBody();
        statusCode = response.getStatusCode();
        // The request type is converted once here, so an unmapped type is already UNDEFINED when
        // the app reads it.
        requestType = RequestType.fromApiRequestType(response.getRequestType());
        resultType = response.getResultType();
    }

    /**
     * Omotenashi サーバーへのリクエストヘッダーを返す
     */
    public @NonNull
    Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Omotenashi サーバーへのポストデータを返す
     */
    public @NonNull
    Map<String, String> getBody() {
        return body;
    }

    /**
     * リクエスト先URLのEndpoint
     */
    public @NonNull
    String getEndpoint() {
        return endpoint;
    }

    /**
     * Omotenashi サーバーのレスポンスボディを返す
     */
    public @NonNull String getResponse() {
        // A null response body is reported as the empty string, so the app never receives null
        // from this getter.
        if (response == null) {
            return "";
        }
        return response;
    }

    /**
     * Omotenashi サーバーからの HTTP ステータスコードを返す
     */
    public int getResponseCode() {
        return statusCode;
    }

    /**
     * リクエストタイプ
     */
    public RequestType getRequestType() {
        return requestType;
    }

    /**
     * 通信の結果
     *
     * @return 通信が成功したなら SUCCESS, 処理を中断したなら SKIPPED
     * 正常動作はこれらのタイプ, 再試行可能なエラーなら RETRY, 再試行不可能なエラーなら FAILURE
     */
    public ApiResultType getResultType() {
        return resultType;
    }
}
