/*
 * One class serves as JsonConsumer, JsonCallback and ResponseCallback, and its kind, fixed at
 * construction, picks the reply path, with first and second holding the targets for that path.
 * Kind 0 hands a result to a CommunicationHandler's pending sync callback. Kinds 1 and 2 forward
 * to AppNativeController static helpers. Any other kind reads the result as a permission check.
 */
package app.main;

import app.bridge.NativeResponse;

import androidx.webkit.JavaScriptReplyProxy;

import org.json.JSONObject;

public class CallbackTask implements JsonConsumer, JsonCallback, ResponseCallback {
  public final int kind;
  public final Object first;
  public final Object second;
  public CallbackTask(
      int kind,
      Object first,
      Object second) {
    this.kind = kind;
    this.first = first;
    this.second = second;
  }
  @Override public void onResult(JSONObject result) {
    switch (kind) {
      case 0:
        {
          CommunicationHandler registry = (CommunicationHandler) first;
          PluginResultHandler callback = (PluginResultHandler) second;
          // Only the callback still pending on the registry receives the result.
          if (registry.pendingSyncCallback == callback) {
            // The pending slot is cleared before the callback runs, so a second delivery for the
            // same callback finds no match and is dropped.
            registry.pendingSyncCallback = null;
            callback.onResult(result);
          }
          return;
        }
      case 1:
        AppNativeController.handleCommandResult((AppNativeController) first, (String) second, result);
        return;
      case 2:
        AppNativeController.dispatchNativeCallback((JavaScriptReplyProxy) first, (String) second, result);
        return;
      default:
        // A permission reply works like this: ok with data.status "granted" runs the Runnable in
        // first, ok with any other status becomes an error, and a reply that is not ok goes to
        // second unchanged.
        JSONObject data = result.optJSONObject("data");
        String status = data == null ? "" : data.optString("status");
        if (result.optBoolean("ok") && "granted".equals(status)) {
          ((Runnable) first).run();
          return;
        }
        if (result.optBoolean("ok")) {
          // For example, "blocked" gives PERMISSION_BLOCKED and "notRequested" gives
          // PERMISSION_NOT_REQUESTED. Any other status, including "" when data is missing, gives
          // PERMISSION_DENIED.
          String code =
              "blocked".equals(status)
                  ? "PERMISSION_BLOCKED"
                  : "notRequested".equals(status) ? "PERMISSION_NOT_REQUESTED" : "PERMISSION_DENIED";
          ((JsonConsumer) second).onResult(NativeResponse.error(code, "Required permission was not granted.", true));
          return;
        }
        ((JsonConsumer) second).onResult(result);
        return;
    }
  }

  /** The same reply as onResult, for callers that hold a ResponseCallback. */
  @Override public void respond(JSONObject response) {
    onResult(response);
  }
}
