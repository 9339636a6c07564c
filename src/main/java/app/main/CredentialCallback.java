/*
 * Turns a Credential Manager outcome into a NativeResponse for the plugin callback. The kind fixed
 * at construction picks the handling: kinds 1 and 3 clear credential state, kind 4 creates a
 * passkey, and every other kind is treated as passkey sign-in. onResult casts the untyped value to
 * the type that kind expects, so the kind must match the request this callback was passed to, or a
 * ClassCastException follows. onError ignores the error object and reports by kind alone.
 */
package app.main;

import app.bridge.NativeResponse;

import org.json.JSONObject;

import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CreatePublicKeyCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PublicKeyCredential;

// Reports Credential Manager results for Google sign-out, clearing the
// credential state, passkey creation and passkey sign-in.
public final class CredentialCallback implements CredentialManagerCallback {

  public final int kind;
  public final PluginResultHandler callback;

  public CredentialCallback(PluginResultHandler callback, int kind) {
    this.kind = kind;
    this.callback = callback;
  }

  @Override
  public void onError(Object error) {
    // Cancellation and any other provider error map to the same code here: kind 4 and the default
    // always report USER_CANCELLED, and kinds 1 and 3 report NATIVE_ERROR.
    switch (kind) {
      case 1:
        callback.onResult(NativeResponse.error(
            "NATIVE_ERROR",
            "Google credential state could not be cleared.",
            true));
        break;
      case 3:
        callback.onResult(NativeResponse.error(
            "NATIVE_ERROR",
            "Could not clear credential state.",
            true));
        break;
      case 4:
        callback.onResult(NativeResponse.error(
            "USER_CANCELLED",
            "Passkey creation was not completed.",
            true));
        break;
      default:
        callback.onResult(NativeResponse.error(
            "USER_CANCELLED",
            "Passkey sign-in was not completed.",
            true));
    }
  }

  @Override
  public void onResult(Object value) {
    switch (kind) {
      case 1: {
        // The cast only checks that a clearing request handed back a Void, which can only be null;
        // the value is not used afterwards.
        value = (Void) value;
        NativeResponder callback = this.callback;
        try {
          // JSONObject.put declares JSONException, so the catch turns that failure into the same
          // message onError sends for this kind.
          callback.onResult(NativeResponse.success(new JSONObject().put("signedOut", true)));
        } catch (Exception unexpected) {
          callback.onResult(NativeResponse.error(
              "NATIVE_ERROR",
              "Google credential state could not be cleared.",
              true));
        }
        break;
      }
      case 3: {
        value = (Void) value;
        NativeResponder callback = this.callback;
        try {
          callback.onResult(NativeResponse.success(new JSONObject().put("cleared", true)));
        } catch (Exception unexpected) {
          callback.onResult(NativeResponse.error(
              "NATIVE_ERROR",
              "Could not clear credential state.",
              true));
        }
        break;
      }
      case 4: {
        CreateCredentialResponse response = (CreateCredentialResponse) value;
        // Only a CreatePublicKeyCredentialResponse carries registration JSON; any other response is reported as
        // unexpected.
        boolean expected1 = response instanceof CreatePublicKeyCredentialResponse;
        NativeResponder callback = this.callback;
        if (!expected1) {
          callback.onResult(NativeResponse.error(
              "NATIVE_ERROR",
              "The credential provider returned an unexpected response.",
              true));
          // break leaves the switch right after the error, so no success response is sent as well.
          break;
        }
        try {
          // The registration JSON goes into the response as a plain string and is not parsed here.
          String responseJson = ((CreatePublicKeyCredentialResponse) response).getRegistrationResponseJson();
          callback.onResult(NativeResponse.success(new JSONObject().put("registrationResponseJson", responseJson)));
        } catch (Exception responseError) {
          callback.onResult(NativeResponse.error("NATIVE_ERROR", "Could not create the passkey.", true));
        }
        break;
      }
      default: {
        GetCredentialResponse response = (GetCredentialResponse) value;
        // Sign-in succeeds only when the returned credential is a PublicKeyCredential; any other type is
        // reported as unexpected.
        boolean expected = response.getCredential() instanceof PublicKeyCredential;
        NativeResponder callback = this.callback;
        if (!expected) {
          callback.onResult(NativeResponse.error(
              "NATIVE_ERROR",
              "The credential provider returned an unexpected response.",
              true));
          break;
        }
        try {
          // getCredential() is called again after the instanceof check; the cast holds because the
          // check above returns early for other credential types.
          PublicKeyCredential credential = (PublicKeyCredential) response.getCredential();
          String responseJson = credential.getAuthenticationResponseJson();
          callback.onResult(NativeResponse.success(new JSONObject().put("authenticationResponseJson", responseJson)));
        } catch (Exception responseError) {
          // A failure reading the JSON or building the object yields NATIVE_ERROR, not the
          // USER_CANCELLED that onError uses for this kind.
          callback.onResult(NativeResponse.error("NATIVE_ERROR", "Could not get the passkey.", true));
        }
        break;
      }
    }
  }
}
