/*
 * Runnable with two jobs chosen by kind. Kind 0 passes the stored value to
 * LicenseManager.sendCacheAck on the target, and any other kind formats the stored value as a UTC
 * millisecond timestamp for display.
 */
package app.main;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import app.bridge.DateFormats;

public final class DateSelectionRunnable implements Runnable
{
    public final int kind;
    public final Object target;
    public final long value;

    public DateSelectionRunnable(int kind, long value, Object target)
    {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run()
    {
        switch (this.kind)
        {
            case 0:
                ((LicenseManager) this.target).sendCacheAck(this.value);
                return;
            default:
                Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                Calendar selected = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

                long timestamp = this.value;
                selected.setTimeInMillis(timestamp);

                String formattedDate;

                // Both calendars are in UTC, so the year test uses the UTC year. A date in the
                // current year is formatted from the MMMd skeleton in the default locale, and any
                // other year goes through DateFormats.formatWithYear.
                if (today.get(Calendar.YEAR) == selected.get(Calendar.YEAR))
                {
                    formattedDate = android.icu.text.DateFormat
                            .getInstanceForSkeleton("MMMd", Locale.getDefault())
                            .format(new Date(timestamp));
                }
                else
                {
                    formattedDate = DateFormats.formatWithYear(timestamp);
                }

                // Ordinary spaces become no-break spaces, so the date is not split across lines.
                formattedDate = formattedDate.replace(' ', '\u00a0');

        }
    }
}
