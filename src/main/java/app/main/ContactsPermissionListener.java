/*
 * Answers the two buttons of the contact sharing dialog by branching on kind: kind 0 asks the
 * bridge's permission helper for the contacts permission, handing both follow-ups the same bridge
 * and request callback, and any other kind rejects the request with USER_CANCELLED if it is still
 * the pending one.
 */
package app.main;

import android.content.DialogInterface;

import app.bridge.NativeResponse;

/**
 * Buttons of the contact sharing dialog: kind 0 requests the contacts
 * permission, any other kind rejects the pending request.
 */
public final class ContactsPermissionListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final CommunicationHandler target;
    public final PluginResultHandler callback;

    /**
     * Takes target and callback first and kind last, in the opposite order to the fields.
     */
    public ContactsPermissionListener(CommunicationHandler target, PluginResultHandler callback, int kind) {
        this.kind = kind;
        this.target = target;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                {
                    CommunicationHandler bridge = target;
                    PluginResultHandler promise = callback;
                    // ArgumentDispatchRunnable 4 and MultiplexCallback 0 both receive the bridge
                    // and this request's callback, so whichever permission.request invokes can
                    // answer the same request.
                    bridge.permissions.request("contacts", new ArgumentDispatchRunnable(4, bridge, promise), new MultiplexCallback(0, bridge, promise));
                    break;
                }
            default:
                {
                    CommunicationHandler bridge = target;
                    PluginResultHandler promise = callback;
                    // Same guard as the cancel path: only the request still pending is answered,
                    // and clearing it first prevents a second answer.
                    if (bridge.pendingSyncCallback == promise) {
                        bridge.pendingSyncCallback = null;
                        promise.onResult(NativeResponse.error("USER_CANCELLED", "The user declined contact sharing.", true));
                    }
                    break;
                }
        }
    }
}
