package app.main;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class NativeDbConfig {
  public final boolean enabled;
  public final int engineVersion;
  public final String projectId;
  public final String projectCode;
  public final String environment;
  public final String hmacSecret;
  public final int quotaMb;
  public final boolean includeInBackup;
  public final boolean killSwitch;

  /**
   * Missing keys take the defaults below, so an empty object gives a disabled config.
   */
  public NativeDbConfig(JSONObject root) {
    enabled = root.optBoolean("isEnabled", false);
    engineVersion = root.optInt("engineVersion", 1);
    root.optInt("protocolVersion", 1);
    projectId = root.optString("projectId", "");
    projectCode = root.optString("projectCode", "sample-app");
    environment = root.optString("environment", "production");
    root.optString("keyId", "deploy-key-hmac-1");
    hmacSecret = root.optString("hmacSecret", "");
    // The quota is clamped to 1–500 MB. For example, 0 becomes 1, 800 becomes 500, and a missing
    // key gives 100.
    quotaMb = Math.max(1, Math.min(500, root.optInt("quotaMb", 100)));
    includeInBackup = root.optBoolean("includeInBackup", false);
    killSwitch = root.optBoolean("killSwitch", false);
  }

  public static NativeDbConfig load(Context context) {
    try (InputStream input = context.getAssets().open("native_local_db.json")) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] chunk = new byte[4096];
      int read;
      // The asset is read in 4 KB chunks until read returns -1, then decoded as UTF-8.
      while ((read = input.read(chunk)) >= 0) {
        output.write(chunk, 0, read);
      }
      return new NativeDbConfig(
          new JSONObject(output.toString(StandardCharsets.UTF_8.name())));
    } catch (Exception error) {
      // Any failure, such as a missing asset or bad JSON, returns the defaults instead of
      // throwing.
      return new NativeDbConfig(new JSONObject());
    }
  }

  public final boolean isUsable() {
    // Requires enabled, no kill switch, a secret of at least 32 characters and a non-empty
    // projectId.
    return enabled && !killSwitch && hmacSecret.length() >= 32 && projectId.length() > 0;
  }
}
