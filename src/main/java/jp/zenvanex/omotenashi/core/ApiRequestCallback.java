/*
 * Package-private callback that receives a request's ApiResponse.
 */
package jp.zenvanex.omotenashi.core;

interface ApiRequestCallback {
    void onResponse(ApiResponse response);
}
