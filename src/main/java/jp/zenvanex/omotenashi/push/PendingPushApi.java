package jp.zenvanex.omotenashi.push;

import jp.zenvanex.omotenashi.core.Omotenashi;

/**
 * A Push API call held until an Omotenashi instance is available.
 */
interface PendingPushApi {
    void call(Omotenashi omotenashi);
}
