package jp.zenvanex.omotenashi.push;

import androidx.annotation.NonNull;

import java.util.ArrayDeque;
import java.util.Queue;

import jp.zenvanex.omotenashi.core.Omotenashi;

/**
 * Calls are held until an Omotenashi instance arrives. After dequeAll, append runs each call
 * immediately on the caller's thread.
 */
class PushApiQueue {

    private Omotenashi omotenashi;

    private final Queue<PendingPushApi> pendingApis = new ArrayDeque<>();

    /**
     * Enqueue a Push API.
     * @param api a pending API.
     */
    void append(@NonNull PendingPushApi api) {
        if (omotenashi != null) {
            api.call(omotenashi);
        } else {
            pendingApis.add(api);
        }
    }

    /**
     * Dequeue all pushed APIs.
     * @param omotenashi a Omotenashi instance.
     */
    void dequeAll(@NonNull Omotenashi omotenashi) {
        this.omotenashi = omotenashi;

        // Held calls run in the order they were appended.
        for (PendingPushApi pendingApi : pendingApis) {
            pendingApi.call(omotenashi);
        }
        pendingApis.clear();
    }
}
