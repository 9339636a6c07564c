/*
 * Receives the date chosen in a Material date picker as epoch milliseconds. It sends the date back
 * through a response relay as a yyyy-MM-dd string, or sends an error response if building the
 * result fails.
 */
package app.main;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import app.bridge.NativeResponse;

public final class DatePickedCallback implements MaterialPickerOnPositiveButtonClickListener<Long> {
    public final ResponseRelay callback;

    public DatePickedCallback(ResponseRelay callback) {
        this.callback = callback;
    }

    @Override
    public final void onPositiveButtonClick(Long millis) {
        ResponseRelay callback = this.callback;
        try {
            JSONObject result = new JSONObject();
            // Unboxing a null Long throws here, and the catch below turns that into the error
            // response, not a crash.
            long selectedMillis = millis;
            // Format in UTC so the selected day does not shift with the device's time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            result.put("value", format.format(new Date(selectedMillis)));
            callback.send(NativeResponse.success(result));
        } catch (Exception ignored) {
            callback.send(NativeResponse.error("NATIVE_ERROR", "Could not read the selected date.", true));
        }
    }
}
