package app.bridge;

import android.icu.text.DateFormat;
import android.icu.util.TimeZone;

import java.util.Date;
import java.util.Locale;

/**
 * Date texts for the device locale.
 */
public final class DateFormats {
    private DateFormats() {
    }

    /** The day with abbreviated month and year, read in UTC, e.g. "Mar 5, 2024". */
    public static String formatWithYear(long timeInMillis) {
        DateFormat format = DateFormat.getInstanceForSkeleton("yMMMd", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timeInMillis));
    }
}
