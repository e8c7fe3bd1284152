package jp.zenvanex.omotenashi.core;

/**
 * The kinds of request the SDK sends to the Omotenashi server.
 */
enum ApiRequestType {
    SESSION,
    LAUNCH_FROM_NOTIFICATION,
    REGISTER_TOKEN,
    SEND_ENABLE_PUSH,
    UNREGISTER;

    /**
     * Requests the SDK sends by itself in the background may wait a random delay before their
     * first attempt, so devices don't all reach the server at once.
     */
    boolean allowInitialDelay() {
        return this == REGISTER_TOKEN || this == SEND_ENABLE_PUSH;
    }

    /**
     * Unregister reports each attempt to its listener, so it is sent once.
     */
    boolean shouldRetry() {
        return this != UNREGISTER;
    }
}
