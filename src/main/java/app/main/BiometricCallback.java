/*
 * Adapts the two overridden BiometricPrompt outcomes to the bridge, so each one ends in a single
 * PluginResultHandler.onResult call that carries either a JSON success object or a coded error.
 */
package app.main;

import androidx.biometric.BiometricPrompt;

import app.bridge.NativeResponse;

import org.json.JSONObject;

/**
 * Turns biometric outcomes into bridge responses: onAuthenticationSucceeded answers with a success
 * payload, and onAuthenticationError answers with an error.
 */
public final class BiometricCallback extends BiometricPrompt.AuthenticationCallback {
    public final PluginResultHandler callback;

    public BiometricCallback(PluginResultHandler callback) {
        this.callback = callback;
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        try {
            // JSONObject.put declares JSONException, so building the payload is wrapped; if it
            // throws, the handler still gets one reply as a NATIVE_ERROR.
            callback.onResult(NativeResponse.ok(new JSONObject()
                    .put("authenticated", true)
                    .put("method", "biometric")));
        } catch (Exception exception) {
            callback.onResult(NativeResponse.error(
                    "NATIVE_ERROR",
                    "Biometric authentication failed.",
                    true));
        }
    }

    @Override
    public void onAuthenticationError(int code, CharSequence message) {
        // These error codes count as a cancellation rather than a failure.
        boolean cancelled = code == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                || code == BiometricPrompt.ERROR_USER_CANCELED
                || code == BiometricPrompt.ERROR_CANCELED;
        // For example, ERROR_USER_CANCELED gives USER_CANCELLED, while any other code, such as a
        // lockout, gives NATIVE_ERROR with a fixed text; the platform's message argument is not
        // passed on.
        callback.onResult(NativeResponse.error(
                cancelled ? "USER_CANCELLED" : "NATIVE_ERROR",
                cancelled ? "Biometric authentication was cancelled." : "Biometric authentication failed.",
                true));
    }
}
