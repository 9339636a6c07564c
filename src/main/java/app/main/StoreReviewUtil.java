/*
 * Provides a helper that builds JSON objects from alternating name and value arguments, and a
 * 30-day window constant in milliseconds.
 */
package app.main;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public abstract class StoreReviewUtil {
    // Builds a JSON object from alternating names and values.
    public static JSONObject pairsToJson(Object... namesAndValues) {
        JSONObject result = new JSONObject();
        // Arguments must come in pairs, since an odd count reads past the end of the array and
        // throws ArrayIndexOutOfBoundsException; names go through String.valueOf, so a null name
        // becomes "null".
        for (int i = 0; i < namesAndValues.length; i += 2) {
            String name = String.valueOf(namesAndValues[i]);
            Object value = namesAndValues[i + 1];
            try {
                result.put(name, value);
            } catch (Exception e) {
                // A value that JSON rejects, such as a non-finite Double, becomes an unchecked
                // exception, so callers need no try block.
                throw new IllegalStateException(
                        "Store review response could not be created.", e);
            }
        }
        return result;
    }

    /**
     * 30 days is 2,592,000,000 milliseconds.
     */
    public static final long REVIEW_WINDOW_MILLIS =
            TimeUnit.DAYS.toMillis(30L);
}
