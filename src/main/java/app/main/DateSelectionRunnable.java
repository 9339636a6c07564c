package app.main;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.bridge.DateFormats;

/**
 * Kind 0 passes value to sendCacheAck. Other kinds treat value as epoch milliseconds picked in a
 * date picker.
 */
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
                ((BillingBridge) this.target).sendCacheAck(this.value);
                return;
            default:
                com.google.android.material.datepicker.c0_2 picker =
                        (com.google.android.material.datepicker.c0_2) this.target;

                Calendar today = com.google.android.material.datepicker.g0_2.d();
                Calendar selected = com.google.android.material.datepicker.g0_2.e(null);

                long timestamp = this.value;
                selected.setTimeInMillis(timestamp);

                String formattedDate;

                // Dates in the current year use a month-day pattern without the year; all others
                // go through formatWithYear.
                if (today.get(Calendar.YEAR) == selected.get(Calendar.YEAR))
                {
                    formattedDate = com.google.android.material.datepicker.g0_2
                            .b("MMMd", Locale.getDefault())
                            .format(new Date(timestamp));
                }
                else
                {
                    formattedDate = DateFormats.formatWithYear(timestamp);
                }

                // No-break spaces keep the formatted date from wrapping mid-value, e.g. "Mar 5"
                // stays on one line.
                formattedDate = formattedDate.replace(' ', '\u00a0');

                picker.O.setError(
                        String.format(picker.S, formattedDate));

                com.google.android.material.datepicker.d0_2 validator =
                        picker.Y;

                picker.X.getError();
                validator.getClass();

                picker.W.a();
        }
    }
}
