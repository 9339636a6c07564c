/*
 * Dialog cancel listener that answers the waiting request through the ResponseRelay with a
 * USER_CANCELLED error, so a dismissed sheet, alert or picker still gets a reply. Kind 0 names the
 * bottom sheet in the message, kind 1 the alert and any other kind the picker; the error code and
 * the third argument are the same for all three.
 */
package app.main;

import android.content.DialogInterface;

import org.json.JSONObject;

import app.bridge.NativeResponse;

public final class CancelReplyListener implements DialogInterface.OnCancelListener
{
    public final int kind;
    public final ResponseRelay responder;

    public CancelReplyListener(ResponseRelay responder, int kind)
    {
        this.kind = kind;
        this.responder = responder;
    }

    @Override
    public final void onCancel(DialogInterface dialog)
    {
        switch (kind) {
            // This reply matches the one ActionClickListener kind 0 sends when its close control
            // is clicked.
            case 0:
                JSONObject cancelResponse = NativeResponse.error(
                        "USER_CANCELLED",
                        "The bottom sheet was closed.",
                        true);

                responder.send(cancelResponse);
                return;

            case 1:
                JSONObject alertResponse = NativeResponse.error(
                        "USER_CANCELLED",
                        "The alert was closed.",
                        true);

                responder.send(alertResponse);
                return;

            default:
                JSONObject pickerResponse = NativeResponse.error(
                        "USER_CANCELLED",
                        "The picker was closed.",
                        true);

                responder.send(pickerResponse);
        }
    }
}
