/*
 * Builds an ApiRequest once the context, config and persistent identifier are known.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;

interface ApiPendingRequest {

    ApiRequest createRequest(Context context, ApiConfig config, String persistentId);

}
