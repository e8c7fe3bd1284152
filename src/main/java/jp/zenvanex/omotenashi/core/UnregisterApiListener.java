package jp.zenvanex.omotenashi.core;

/**
 * Receives whether unregistering from the Omotenashi server succeeded.
 */
public interface UnregisterApiListener {
    void onUnregistered(boolean result);
}
