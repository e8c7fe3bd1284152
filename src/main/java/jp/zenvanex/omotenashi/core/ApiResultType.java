/*
 * The three outcomes of an API request: sent and succeeded, sent and failed, or skipped without
 * sending.
 */
package jp.zenvanex.omotenashi.core;

public enum ApiResultType {
    SUCCESS,
    FAILURE,
    SKIPPED
}
