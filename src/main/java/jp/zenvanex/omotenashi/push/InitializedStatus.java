/*
 * Three initialization states: not initialized, initialized by the user, or initialized
 * automatically.
 */
package jp.zenvanex.omotenashi.push;

public enum InitializedStatus {
    NOT_INITIALIZED,
    USER_INIT,
    AUTO_INIT
}
