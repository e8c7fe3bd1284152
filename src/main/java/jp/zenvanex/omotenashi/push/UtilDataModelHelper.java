/*
 * Converts model dates to and from yyyy-MM-dd HH:mm:ss text in the device's default time zone, and
 * parses integers without throwing.
 */
package jp.zenvanex.omotenashi.push;

import org.json.JSONException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Optional;

final class UtilDataModelHelper {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private UtilDataModelHelper() {
    }

    /**
     * An empty string gives the current time; text in another format throws JSONException.
     */
    static Calendar getCreatedAtFromString(String value) throws JSONException {
        Calendar calendar = Calendar.getInstance();
        // A null value is handled the same way as an empty one.
        if (value == null || value.isEmpty()) {
            return calendar;
        }
        try {
            // Locale.US keeps the digits ASCII. A new formatter on each call means no
            // SimpleDateFormat instance is shared between threads.
            calendar.setTime(new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(value));
        } catch (ParseException e) {
            throw new JSONException("Invalid date: " + value);
        }
        return calendar;
    }

    static String getFormattedDate(Calendar calendar) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(calendar.getTime());
    }

    static Optional<Integer> safeParseInt(String value) {
        try {
            // Null, non-numeric or overflowing text gives an empty result, for example "12a" or
            // "2147483648".
            return Optional.of(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }
}
