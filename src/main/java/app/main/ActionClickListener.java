/*
 * Click handler whose behaviour is picked by kind, with each path replying in JSON through the
 * ResponseRelay. Kind 0 closes a bottom sheet and reports a user cancellation. Kind 1 reads the
 * hour and minute from a time picker and replies with them as a string. Any other kind reads the
 * target as a JSONObject and replies that the action was shown.
 */
package app.main;

import android.view.View;

import java.util.Locale;

import org.json.JSONObject;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.timepicker.MaterialTimePicker;

import app.bridge.NativeResponse;

public final class ActionClickListener implements View.OnClickListener
{
    public final int kind;
    public final Object target;
    public final ResponseRelay responder;

    public ActionClickListener(Object target, ResponseRelay responder, int kind)
    {
        this.kind = kind;
        this.target = target;
        this.responder = responder;
    }

    @Override
    public final void onClick(View v)
    {
        // The target's type depends on kind: a BottomSheetDialog for 0, a MaterialTimePicker for
        // 1, otherwise a JSONObject; a mismatch throws ClassCastException.
        switch (kind) {
            case 0:
                ((BottomSheetDialog) target).dismiss();
                JSONObject cancelResponse = NativeResponse.error(
                        "USER_CANCELLED",
                        "The bottom sheet was closed.",
                        true);
                responder.send(cancelResponse);
                return;

            case 1:
                MaterialTimePicker picker = (MaterialTimePicker) target;
                JSONObject timeResult = new JSONObject();

                try {
                    // Locale.US keeps ASCII digits; for example, hour 9 and minute 5 give "09:05",
                    // and the modulo keeps the hour within 0 to 23.
                    String time = String.format(
                            Locale.US,
                            "%02d:%02d",
                            picker.getHour() % 24,
                            picker.getMinute());

                    timeResult.put("value", time);
                    responder.send(NativeResponse.success(timeResult));
                } catch (Exception ignored) {
                    // A failure while building the reply is still answered, as a NATIVE_ERROR, so
                    // the caller is not left waiting.
                    responder.send(NativeResponse.error(
                            "NATIVE_ERROR",
                            "Could not read the selected time.",
                            true));
                }
                return;

            default:
                JSONObject actionResult = (JSONObject) target;
                JSONObject response = new JSONObject();

                try {
                    response.put("shown", true);
                    // If the action object has no id, the reply carries "action" as its id; if
                    // building this reply throws, nothing is sent.
                    response.put("actionId", actionResult.optString("id", "action"));
                    responder.send(NativeResponse.success(response));
                } catch (Exception ignored) {}
        }
    }
}
