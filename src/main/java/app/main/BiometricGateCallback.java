/*
 * Turns a BiometricPrompt outcome into an action: success runs the stored Runnable, and an error
 * sends one error response through the relay. Both error kinds pass true as the last argument.
 */
package app.main;

import app.bridge.NativeResponse;

import androidx.biometric.BiometricPrompt;

// Biometric callback: runs the pending operation on success. Error codes
// 5, 10 and 13 are reported as a cancellation, any other as a failure.
public final class BiometricGateCallback extends BiometricPrompt.AuthenticationCallback {

  public final Runnable onSuccess;
  public final ResponseRelay callback;

  public BiometricGateCallback(
      Runnable onSuccess,
      ResponseRelay callback) {
    this.onSuccess = onSuccess;
    this.callback = callback;
  }

  @Override
  public final void onAuthenticationError(int code, CharSequence message) {
    if (code == BiometricPrompt.ERROR_NEGATIVE_BUTTON || code == BiometricPrompt.ERROR_USER_CANCELED || code == BiometricPrompt.ERROR_CANCELED) {
      callback.send(NativeResponse.error(
          "USER_CANCELLED",
          "Authentication was cancelled.",
          true));
    } else {
      callback.send(NativeResponse.error(
          "AUTHENTICATION_REQUIRED",
          "Biometric authentication failed.",
          true));
    }
  }

  @Override
  public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
    // Success sends nothing through the relay itself, and the authentication result is ignored;
    // any response comes from the Runnable.
    onSuccess.run();
  }
}
