/*
 * Bridges a Material date picker into a Material time picker so a date and a time are chosen in
 * two dialogs in turn on the bridge's activity. The picked date is combined with the base
 * calendar's hour and minute into finalCal, which seeds the time picker. The time picker's
 * positive button hands finalCal, the picker and the promise to ClickActionListener kind 0, and
 * its negative button answers the promise through PickerCancelListener kind 1.
 */
package app.main;

import android.os.Bundle;
import android.text.format.DateFormat;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * After the date is chosen, opens a time picker that starts at the base calendar's hour and
 * minute.
 */
public final class DatePickerCallback implements MaterialPickerOnPositiveButtonClickListener<Long> {
    public final NativeBridge bridge;
    public final Calendar baseCal;
    public final ResponseRelay promise;

    public DatePickerCallback(NativeBridge bridge, Calendar baseCal, ResponseRelay promise) {
        this.bridge = bridge;
        this.baseCal = baseCal;
        this.promise = promise;
    }

    @Override
    public final void onPositiveButtonClick(Long dateMs) {
        // The picked day (dateMs is its UTC midnight) keeps the hour and minute of baseCal in the
        // device's zone.
        Calendar pickedDay = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Reading the value in UTC gives the calendar day the user tapped; read in a zone behind
        // UTC, the same instant would fall on the previous day.
        pickedDay.setTimeInMillis(dateMs.longValue());
        // finalCal starts at the current instant in the default zone; set() replaces year, month,
        // day, hour and minute, so seconds and milliseconds stay those of now.
        Calendar finalCal = Calendar.getInstance();
        finalCal.set(pickedDay.get(Calendar.YEAR), pickedDay.get(Calendar.MONTH), pickedDay.get(Calendar.DAY_OF_MONTH));
        finalCal.set(Calendar.HOUR_OF_DAY, this.baseCal.get(Calendar.HOUR_OF_DAY));
        finalCal.set(Calendar.MINUTE, this.baseCal.get(Calendar.MINUTE));

        FragmentActivity hostActivity = this.bridge.activity;
        // The clock format follows the device's 12/24-hour setting.
        boolean is24Hour = DateFormat.is24HourFormat(hostActivity);
        MaterialTimePicker timePicker = new MaterialTimePicker.Builder()
                .setTimeFormat(is24Hour ? TimeFormat.CLOCK_24H : TimeFormat.CLOCK_12H)
                .setHour(finalCal.get(Calendar.HOUR_OF_DAY))
                .setMinute(finalCal.get(Calendar.MINUTE))
                .build();
        Bundle args = new Bundle();
        // These four argument keys are overwritten with 0 after build(), since putAll replaces any
        // value the builder stored under the same key.
        args.putInt("TIME_PICKER_TITLE_RES", 0);
        args.putInt("TIME_PICKER_POSITIVE_BUTTON_TEXT_RES", 0);
        args.putInt("TIME_PICKER_NEGATIVE_BUTTON_TEXT_RES", 0);
        args.putInt("TIME_PICKER_OVERRIDE_THEME_RES_ID", 0);
        timePicker.getArguments().putAll(args);

        timePicker.addOnPositiveButtonClickListener(new ClickActionListener(finalCal, timePicker, this.promise, 0));
        timePicker.addOnNegativeButtonClickListener(new PickerCancelListener(this.promise, 1));
        // The tag names this fragment in the activity's fragment manager.
        timePicker.show(hostActivity.getSupportFragmentManager(), "appnative-datetime-time");
    }
}
