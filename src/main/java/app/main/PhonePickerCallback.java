package app.main;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;

import org.json.JSONObject;

import app.bridge.NativeResponse;

import java.util.Objects;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.IntentSenderRequest;

import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * kind only changes onActivityResult. 0 handles the contact picker result, and any other value handles the phone
 * number hint result.
 */
public final class PhonePickerCallback implements ActivityResultCallback, OnSuccessListener, OnFailureListener {
    public final int kind;
    public final CommunicationHandler owner;

    public PhonePickerCallback(CommunicationHandler owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onSuccess(Object obj) {
        PendingIntent pendingIntent = (PendingIntent) obj;
        CommunicationHandler contactBridge = owner;
        // If the pending callback was already answered, the hint intent is not launched.
        if (contactBridge.pendingPhoneCallback == null) return;
        try {
            Objects.requireNonNull(pendingIntent, "pendingIntent");
            IntentSender intentSender = pendingIntent.getIntentSender();
            Objects.requireNonNull(intentSender, "getIntentSender(...)");
            contactBridge.phoneLauncher.launch(new IntentSenderRequest.Builder(intentSender).build());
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
    public void onActivityResult(Object obj) {
        int i = kind;
        ActivityResult pickerResult = (ActivityResult) obj;
        switch (i) {
            case 0: {
                CommunicationHandler contactBridge = owner;
                // Taking and clearing the callback first means each pick is answered once. A null
                // callback means it was already answered.
                PluginResultHandler pluginResultHandler = contactBridge.pendingPickCallback;
                contactBridge.pendingPickCallback = null;
                if (pluginResultHandler == null) {
                    return;
                }
                Intent intent = pickerResult.getData();
                Uri data = intent != null ? intent.getData() : null;
                // -1 is Activity.RESULT_OK. Both that and a contact URI are needed to read the
                // contact.
                if (pickerResult.getResultCode() == Activity.RESULT_OK && data != null) {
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
                CommunicationHandler phoneBridge = owner;
                PluginResultHandler phoneCallback = phoneBridge.pendingPhoneCallback;
                phoneBridge.pendingPhoneCallback = null;
                if (phoneCallback == null) {
                    return;
                }
                // Any result other than RESULT_OK is reported as a cancellation.
                if (pickerResult.getResultCode() != Activity.RESULT_OK) {
                    phoneCallback.onResult(NativeResponse.error("USER_CANCELLED", "The user cancelled phone number selection.", true));
                } else {
                    try {
                        MainActivity mainActivity = phoneBridge.activity;
                        Objects.requireNonNull(mainActivity);
                        String phoneNumber = Identity.getSignInClient(mainActivity).getPhoneNumberFromIntent(pickerResult.getData());
                        // Numbers that are blank or longer than 64 characters once trimmed are
                        // rejected. Accepted numbers are returned trimmed and marked unverified.
                        if (phoneNumber.trim().isEmpty() || phoneNumber.trim().length() > 64) {
                            phoneCallback.onResult(NativeResponse.error("NOT_AVAILABLE", "No phone number was returned.", true));
                        } else {
                            phoneCallback.onResult(NativeResponse.success(new JSONObject().put("number", phoneNumber.trim()).put("source", "phoneNumberHint").put("verified", false)));
                        }
                    } catch (Exception e2) {
                        phoneCallback.onResult(NativeResponse.error("NOT_AVAILABLE", "The selected phone number could not be read.", true));
                    }
                }
                return;
            }
        }
    }

    @Override
    public void onFailure(Exception exc) {
        // Failure to obtain the hint intent clears the pending callback and reports NOT_AVAILABLE.
        CommunicationHandler contactBridge = owner;
        PluginResultHandler pluginResultHandler = contactBridge.pendingPhoneCallback;
        contactBridge.pendingPhoneCallback = null;
        if (pluginResultHandler != null) {
            pluginResultHandler.onResult(NativeResponse.error("NOT_AVAILABLE", "No phone number hint is available on this device.", true));
        }
    }
}
