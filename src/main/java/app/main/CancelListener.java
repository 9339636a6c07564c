/*
 * Handles cancellation of a dialog by branching on kind: kind 0 passes the JavaScript prompt
 * result, dialog result and dialog to AppWebChromeHost, while any other kind treats target as a
 * CommunicationHandler and callback as its PluginResultHandler and rejects that contact request
 * with USER_CANCELLED.
 */
package app.main;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

import app.bridge.NativeResponse;

/**
 * Dialog cancel listener: kind 0 forwards to AppWebChromeHost, any other
 * kind rejects a pending contact request.
 */
public final class CancelListener implements DialogInterface.OnCancelListener {
    /**
     * Picks the branch in onCancel, and target and callback must hold the types that branch casts
     * to, or a ClassCastException is thrown.
     */
    public final int kind;
    public final Object target;
    public final Object callback;

    public CancelListener(int kind, Object target, Object callback) {
        this.kind = kind;
        this.target = target;
        this.callback = callback;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (this.kind) {
            case 0:
                AppWebChromeHost.onDialogCancel((JsPromptResult) this.target, (JsResult) this.callback, dialog);
                break;
            default:
                CommunicationHandler bridge = (CommunicationHandler) this.target;
                PluginResultHandler promise = (PluginResultHandler) this.callback;
                // Only the request that is still pending is answered.
                if (bridge.pendingSyncCallback == promise) {
                    // Cleared before answering, so a later cancel or button click for the same
                    // request finds no match and sends nothing more.
                    bridge.pendingSyncCallback = null;
                    promise.onResult(NativeResponse.error("USER_CANCELLED", "The user declined contact sharing.", true));
                }
                break;
        }
    }
}
