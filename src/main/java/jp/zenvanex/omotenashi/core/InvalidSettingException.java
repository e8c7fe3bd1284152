/*
 * Unchecked exception whose message reads "[tag] message", formatted with Locale.US.
 */
package jp.zenvanex.omotenashi.core;

import java.util.Locale;

public class InvalidSettingException extends RuntimeException {
    public InvalidSettingException(String tagName, String message) {
        super(String.format(Locale.US, "[%s] %s", tagName, message));
    }
}
