package jp.zenvanex.omotenashi.core;

/**
 * Receives the result of each request sent to the Omotenashi server.
 */
public interface CallbackBlock {
    void onRequestResult(RequestResponse response);
}
