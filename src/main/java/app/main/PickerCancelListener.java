/*
 * Cancel button listener for a picker that answers the relay with a USER_CANCELLED error saying
 * the picker was closed; every purpose value, including unknown ones, sends the same error.
 */
package app.main;

import android.view.View;

import app.bridge.NativeResponse;
import org.json.JSONObject;

public final class PickerCancelListener implements View.OnClickListener {
    public final int purpose;
    public final ResponseRelay callback;

    /**
     * Takes callback first and purpose last; DatePickerCallback passes purpose 1 for the time
     * picker's negative button.
     */
    public PickerCancelListener(ResponseRelay callback, int purpose) {
        this.purpose = purpose;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        switch (this.purpose) {
            case 0:
                JSONObject result = NativeResponse.error("USER_CANCELLED", "The picker was closed.", true);
                this.callback.send(result);
                break;
            case 1:
                JSONObject result2 = NativeResponse.error("USER_CANCELLED", "The picker was closed.", true);
                this.callback.send(result2);
                break;
            case 2:
                JSONObject result4 = NativeResponse.error("USER_CANCELLED", "The picker was closed.", true);
                this.callback.send(result4);
                break;
            default:
                JSONObject result3 = NativeResponse.error("USER_CANCELLED", "The picker was closed.", true);
                this.callback.send(result3);
                break;
        }
    }
}
