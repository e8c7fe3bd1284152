/*
 * Static logging facade that writes to android.util.Log under the tag Omotenashi. Every level,
 * errors included, stays silent until setDebugLogEnabled(true) is called; the flag starts false
 * and is shared by all callers. Each level has a format overload, which runs String.format with
 * the default locale, and a plain overload that logs the text as given.
 */
package jp.zenvanex.omotenashi.core;

import android.util.Log;

public class OmoteLog {

    private static final String TAG = "Omotenashi";
    /**
     * Static, so one call through Omotenashi.setDebugLogEnabled switches logging across the whole
     * SDK; as a Java boolean field it starts false.
     */
    private static boolean sDebugLogEnabled;


    // Static methods
    //-----------------------------------------

    static void setDebugLogEnabled(boolean enabled) {
        sDebugLogEnabled = enabled;
    }


    // Public static methods
    //-----------------------------------------

    // VERBOSE
    //-----------------------------------------

    public static void v(String format, Object... args) {
        // The flag is tested before String.format, so disabled logging never formats its
        // arguments.
        if (sDebugLogEnabled) {
            Log.v(TAG, String.format(format, args));
        }
    }

    /**
     * Logs msg unchanged, so a % in it needs no escaping, unlike in the format overload.
     */
    public static void v(String msg) {
        if (sDebugLogEnabled) {
            Log.v(TAG, msg);
        }
    }

    // DEBUG
    //-----------------------------------------

    public static void d(String format, Object... args) {
        if (sDebugLogEnabled) {
            Log.d(TAG, String.format(format, args));
        }
    }

    public static void d(String msg) {
        if (sDebugLogEnabled) {
            Log.d(TAG, msg);
        }
    }

    // INFO
    //-----------------------------------------

    public static void i(String format, Object... args) {
        if (sDebugLogEnabled) {
            Log.i(TAG, String.format(format, args));
        }
    }

    public static void i(String msg) {
        if (sDebugLogEnabled) {
            Log.i(TAG, msg);
        }
    }

    // WARN
    //-----------------------------------------

    public static void w(String format, Object... args) {
        if (sDebugLogEnabled) {
            Log.w(TAG, String.format(format, args));
        }
    }

    public static void w(String msg) {
        if (sDebugLogEnabled) {
            Log.w(TAG, msg);
        }
    }

    // ERROR
    //-----------------------------------------

    public static void e(String format, Object... args) {
        if (sDebugLogEnabled) {
            Log.e(TAG, String.format(format, args));
        }
    }

    public static void e(String msg) {
        if (sDebugLogEnabled) {
            Log.e(TAG, msg);
        }
    }

    // STACK TRACE
    //-----------------------------------------

    public static void printStackTrace(Throwable t) {
        if (sDebugLogEnabled) {
            // Goes through e, which checks the flag again, and logs the full trace text from
            // Log.getStackTraceString.
            e(Log.getStackTraceString(t));
        }
    }
}
