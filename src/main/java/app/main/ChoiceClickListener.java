/*
 * Handles a dialog button or list click by branching on purpose: purpose 0 hands the JavaScript
 * prompt result, dialog result, dialog and button index to AppWebChromeHost, and any other purpose
 * reads choices as the list's strings and answers a ResponseRelay with the picked one as {"value":
 * ...} or with NATIVE_ERROR.
 */
package app.main;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

import app.bridge.NativeResponse;
import org.json.JSONObject;

/**
 * Dialog click listener: purpose 0 forwards JavaScript dialog buttons to
 * AppWebChromeHost, any other purpose answers a single-choice list.
 */
public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    public final int purpose;
    public final Object choices;
    public final Object callback;

    public ChoiceClickListener(int purpose, Object choices, Object callback) {
        this.purpose = purpose;
        this.choices = choices;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.purpose) {
            case 0:
                AppWebChromeHost.onDialogButtonClick((JsPromptResult) choices, (JsResult) callback, dialog, which);
                break;
            default:
                {
                    // choices holds the item strings in display order, so which indexes straight
                    // into it; for example, choices {"a","b"} and which 1 send {"value":"b"}.
                    String[] values = (String[]) choices;
                    ResponseRelay promise = (ResponseRelay) callback;
                    // The dialog is closed before any answer is built, so it goes away whether the
                    // answer succeeds or fails.
                    dialog.dismiss();
                    try {
                        JSONObject pickedItem = new JSONObject();
                        pickedItem.put("value", values[which]);
                        promise.send(NativeResponse.success(pickedItem));
                        break;
                    } catch (Exception valueError) {
                        // Reached when which is outside the array or the JSON put throws, so the
                        // relay still gets exactly one answer.
                        promise.send(NativeResponse.error("NATIVE_ERROR", "Could not read the selected value.", true));
                    }
                    break;
                }
        }
    }
}
