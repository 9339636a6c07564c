/*
 * One click listener that reads its three Object slots differently depending on the mode. Mode 0
 * writes the time picker's hour and minute into a calendar and sends the formatted local
 * date-time, or an error, through a response relay. Mode 1 stores a banner dismissal deadline in
 * the license preferences and hides the view. Any other mode opens the offline page URL through a
 * loader, or shows a short toast when no URL is ready. The constructor's argument order must match
 * the types the chosen mode casts each slot to.
 */
package app.main;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.timepicker.MaterialTimePicker;
import com.spotyfa.app.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import app.bridge.NativeResponse;

public final class ClickActionListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick. first, second and third are cast to types that depend on it,
     * so a mismatched slot throws ClassCastException when the view is clicked.
     */
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;

    public ClickActionListener(Object first, Object second, Object third, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                Calendar calendar = (Calendar) first;
                MaterialTimePicker picker = (MaterialTimePicker) second;
                ResponseRelay callback = (ResponseRelay) third;
                try {
                    // Apply the picker's hour and minute to the selected day.
                    calendar.set(Calendar.HOUR_OF_DAY, picker.getHour() % 24);
                    calendar.set(Calendar.MINUTE, picker.getMinute());
                    JSONObject result = new JSONObject();
                    long selectedMillis = calendar.getTimeInMillis();
                    // Format in the device's time zone so the wall-clock time is kept.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
                    format.setTimeZone(TimeZone.getDefault());
                    result.put("value", format.format(new Date(selectedMillis)));
                    callback.send(NativeResponse.success(result));
                } catch (Exception ignored) {
                    callback.send(NativeResponse.error("NATIVE_ERROR", "Could not read the selected date and time.", true));
                }
                return;
            case 1:
                MainActivity activity = (MainActivity) first;
                StoryOptions state = (StoryOptions) second;
                View targetView = (View) third;
                LicenseManager licenseManager = activity.configSyncer;
                // maxItems carries the dismiss hours here. For example, 24 gives a deadline
                // 86,400,000 ms after now. Because of the long literal the product is computed in
                // long, so large hour counts do not overflow int.
                int dismissHours = state.maxItems;
                ((SharedPreferences) licenseManager.prefs).edit()
                        .putLong("dismiss_until", dismissHours * 3600000L + System.currentTimeMillis()).apply();
                targetView.setVisibility(View.GONE);
                return;
            default:
                OfflinePageController controller = (OfflinePageController) first;
                StringConsumer loader = (StringConsumer) second;
                MainActivity owner = (MainActivity) third;
                // The controller must be available and must also have a resolved URL. If either is
                // missing, the user only sees the offline error toast.
                if (!controller.isAvailable() || controller.resolvedUrl == null) {
                    Toast.makeText(owner, R.string.offline_error, Toast.LENGTH_SHORT).show();
                } else {
                    loader.accept(controller.resolvedUrl);
                }
                return;
        }
    }
}
