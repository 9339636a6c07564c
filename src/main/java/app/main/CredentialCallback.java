package app.main;

import app.bridge.NativeResponse;

import org.json.JSONObject;

// Reports Credential Manager results for Google sign-out, clearing the
// credential state, passkey creation and passkey sign-in.
public final class CredentialCallback implements c2.g {

  /**
   * 1 is Google sign-out, 3 clearing credential state, 4 passkey creation; any other value is
   * passkey sign-in.
   */
  public final int kind;
  public final NativeResponder callback;

  public CredentialCallback(NativeResponder callback, int kind) {
    this.kind = kind;
    this.callback = callback;
  }

  @Override
  public void a(Object error) {
    switch (kind) {
      case 1:
        error = (d2.a) error;
        callback.onResult(NativeResponse.error(
            "NATIVE_ERROR",
            "Google credential state could not be cleared.",
            true));
        break;
      case 3:
        error = (d2.a) error;
        callback.onResult(NativeResponse.error(
            "NATIVE_ERROR",
            "Could not clear credential state.",
            true));
        break;
      case 4:
        error = (d2.c_2) error;
        callback.onResult(NativeResponse.error(
            "USER_CANCELLED",
            "Passkey creation was not completed.",
            true));
        break;
      default:
        error = (d2.f_2) error;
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
        value = (Void) value;
        NativeResponder callback = this.callback;
        try {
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
        c2.c_2 response = (c2.c_2) value;
        // Only a c2.f_2 response carries registration JSON; any other response is reported as
        // unexpected.
        boolean expected1 = response instanceof c2.f_2;
        NativeResponder callback = this.callback;
        if (!expected1) {
          callback.onResult(NativeResponse.error(
              "NATIVE_ERROR",
              "The credential provider returned an unexpected response.",
              true));
          break;
        }
        try {
          String responseJson = ((c2.f_2) response).a;
          callback.onResult(NativeResponse.success(new JSONObject().put("registrationResponseJson", responseJson)));
        } catch (Exception unexpected1) {
          callback.onResult(NativeResponse.error("NATIVE_ERROR", "Could not create the passkey.", true));
        }
        break;
      }
      default: {
        c2.p_2 response = (c2.p_2) value;
        // Sign-in succeeds only when the returned credential is a c2.t_2; any other type is
        // reported as unexpected.
        boolean expected = response.a instanceof c2.t_2;
        NativeResponder callback = this.callback;
        if (!expected) {
          callback.onResult(NativeResponse.error(
              "NATIVE_ERROR",
              "The credential provider returned an unexpected response.",
              true));
          break;
        }
        try {
          c2.t_2 credential = (c2.t_2) response.a;
          String responseJson = credential.c;
          callback.onResult(NativeResponse.success(new JSONObject().put("authenticationResponseJson", responseJson)));
        } catch (Exception unexpected1) {
          callback.onResult(NativeResponse.error("NATIVE_ERROR", "Could not get the passkey.", true));
        }
        break;
      }
    }
  }
}
