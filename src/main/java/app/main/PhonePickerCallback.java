package app.main;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;

import org.json.JSONObject;

import app.bridge.NativeResponse;

/**
 * kind only changes f. 0 handles the contact picker result, and any other value handles the phone
 * number hint result.
 */
public final class PhonePickerCallback implements c.b_2, o8.d_2, o8.c_2 {
    public final int kind;
    public final NativeContactBridge owner;

    public PhonePickerCallback(NativeContactBridge owner, int i) {
        this.kind = i;
        this.owner = owner;
    }

    @Override
    public void d(Object obj) {
        PendingIntent pendingIntent = (PendingIntent) obj;
        NativeContactBridge contactBridge = owner;
        // If the pending callback was already answered, the hint intent is not launched.
        if (contactBridge.pendingPhoneCallback == null) return;
        try {
            c.f_2 activityResultLauncher = contactBridge.phoneLauncher;
            xb.h.e(pendingIntent, "pendingIntent");
            IntentSender intentSender = pendingIntent.getIntentSender();
            xb.h.d(intentSender, "getIntentSender(...)");
            activityResultLauncher.a(new c.g(intentSender, null, 0, 0));
        } catch (Exception e) {
            // The callback is cleared before it is answered, so a request gets at most one reply.
            PluginResultHandler pluginResultHandler = contactBridge.pendingPhoneCallback;
            contactBridge.pendingPhoneCallback = null;
            if (pluginResultHandler != null) {
                pluginResultHandler.onResult(NativeResponse.error("CAPABILITY_UNAVAILABLE", "Phone number selection is unavailable.", true));
            }
        }
    }

    @Override
    public void f(Object obj) {
        int i = kind;
        c.a chooserResult = (c.a) obj;
        switch (i) {
            case 0: {
                NativeContactBridge contactBridge = owner;
                // Taking and clearing the callback first means each pick is answered once. A null
                // callback means it was already answered.
                PluginResultHandler pluginResultHandler = contactBridge.pendingPickCallback;
                contactBridge.pendingPickCallback = null;
                if (pluginResultHandler == null) {
                    return;
                }
                Intent intent = chooserResult.P;
                Uri data = intent != null ? intent.getData() : null;
                // -1 is Activity.RESULT_OK. Both that and a contact URI are needed to read the
                // contact.
                if (chooserResult.O == -1 && data != null) {
                    try {
                        pluginResultHandler.onResult(NativeResponse.success(contactBridge.readContact(data)));
                        return;
                    } catch (Exception e) {
                        pluginResultHandler.onResult(NativeResponse.error("NATIVE_ERROR", "The selected contact could not be read.", true));
                        return;
                    }
                }
                pluginResultHandler.onResult(NativeResponse.error("USER_CANCELLED", "The user cancelled the action.", true));
                return;
            }
            default: {
                NativeContactBridge contactBridge2 = owner;
                PluginResultHandler pluginResultHandler2 = contactBridge2.pendingPhoneCallback;
                contactBridge2.pendingPhoneCallback = null;
                if (pluginResultHandler2 == null) {
                    return;
                }
                // Any result other than RESULT_OK is reported as a cancellation.
                if (chooserResult.O != -1) {
                    pluginResultHandler2.onResult(NativeResponse.error("USER_CANCELLED", "The user cancelled phone number selection.", true));
                } else {
                    try {
                        MainActivity mainActivity = contactBridge2.activity;
                        m7.s_2.f(mainActivity);
                        f7.l_2 hintConfig = new f7.l_2();
                        String strC = new d8.d_2(mainActivity, hintConfig).c(chooserResult.P);
                        // Numbers that are blank or longer than 64 characters once trimmed are
                        // rejected. Accepted numbers are returned trimmed and marked unverified.
                        if (strC.trim().isEmpty() || strC.trim().length() > 64) {
                            pluginResultHandler2.onResult(NativeResponse.error("NOT_AVAILABLE", "No phone number was returned.", true));
                        } else {
                            pluginResultHandler2.onResult(NativeResponse.success(new JSONObject().put("number", strC.trim()).put("source", "phoneNumberHint").put("verified", false)));
                        }
                    } catch (Exception e2) {
                        pluginResultHandler2.onResult(NativeResponse.error("NOT_AVAILABLE", "The selected phone number could not be read.", true));
                    }
                }
                return;
            }
        }
    }

    @Override
    public void y(Exception exc) {
        // Failure to obtain the hint intent clears the pending callback and reports NOT_AVAILABLE.
        NativeContactBridge contactBridge = owner;
        PluginResultHandler pluginResultHandler = contactBridge.pendingPhoneCallback;
        contactBridge.pendingPhoneCallback = null;
        if (pluginResultHandler != null) {
            pluginResultHandler.onResult(NativeResponse.error("NOT_AVAILABLE", "No phone number hint is available on this device.", true));
        }
    }
}
