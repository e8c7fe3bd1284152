/*
 * Callback that receives the ApiResultType of a request.
 */
package jp.zenvanex.omotenashi.core;

public interface EventApiListener {
    void onRequestResult(ApiResultType resultType);
}
