/*
 * Produces request IDs as random UUID strings; the throwing private constructor keeps the class
 * static-only.
 */
package jp.zenvanex.omotenashi.core;

import java.util.UUID;

public class IdentifierUtil {
    private IdentifierUtil() {
        throw new AssertionError("Should not be instantiated");
    }

    public static String createApiRequestId() {
        return UUID.randomUUID().toString();
    }
}
