/*
 * Runnable that stores one secure-storage entry. Kind 0 hands the write to
 * NativeBridge.storeSecureValue, and any other kind writes to the preferences from openSecurePrefs
 * directly and replies through the ResponseRelay.
 */
package app.main;

import app.bridge.NativeResponse;

import android.content.SharedPreferences;

import org.json.JSONObject;

public final class SecureStorePutTask implements Runnable {
  public final int kind;
  public final NativeBridge preferences;
  public final String key;
  public final String value;
  public final ResponseRelay callback;
  public SecureStorePutTask(
      NativeBridge preferences,
      String key,
      String value,
      ResponseRelay callback,
      int kind) {
    this.kind = kind;
    this.preferences = preferences;
    this.key = key;
    this.value = value;
    this.callback = callback;
  }
  @Override public final void run() {
    switch (kind) {
      case 0:
        preferences.storeSecureValue(key, value, callback);
        return;
      default:
        try {
          android.content.SharedPreferences localPreferences = preferences.openSecurePrefs();
          SharedPreferences.Editor editor = localPreferences.edit();
          editor.putString(key, value);
          // apply() writes to disk asynchronously, so the success reply does not confirm that the
          // value is on disk.
          editor.apply();
          JSONObject data = new JSONObject();
          data.put("handle", key);
          // The reply returns the key as "handle" and never the stored value.
          callback.send(NativeResponse.success(data));
        } catch (Exception _ex) {
          callback.send(NativeResponse.error("NATIVE_ERROR", "Secure storage is not available.", true));
        }
        return;
    }
  }
}
