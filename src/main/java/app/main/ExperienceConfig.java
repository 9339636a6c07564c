/*
 * Holds feature flags read from the bundled asset native_experience.json. The "experiences" and
 * "methods" objects are copied into boolean maps once at construction, and the maps are queried
 * afterwards. A missing or unparsable asset yields an empty config in which every lookup is false.
 * normalizeHost is a standalone helper that reduces a host pattern or URL to a lowercase ASCII
 * host name.
 */
package app.main;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.IDN;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class ExperienceConfig {
  public final JSONObject json;
  public final HashMap<String, Boolean> experiences = new HashMap<>();
  public final HashMap<String, Boolean> methods = new HashMap<>();

  public ExperienceConfig(JSONObject json) {
    this.json = json;
    json.optBoolean("debug", false);
    JSONObject loadedExperiences = json.optJSONObject("experiences");
    if (loadedExperiences != null) {
      Iterator<String> keys = loadedExperiences.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        // Values that optBoolean cannot read as a boolean are stored as false.
        experiences.put(key, loadedExperiences.optBoolean(key, false));
      }
    }
    JSONObject loadedMethods = json.optJSONObject("methods");
    if (loadedMethods != null) {
      Iterator<String> keys = loadedMethods.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        methods.put(key, loadedMethods.optBoolean(key, false));
      }
    }
  }

  public static ExperienceConfig fromAssets(MainActivity activity) {
    try (InputStream input = activity.getAssets().open("native_experience.json")) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int read;
      while ((read = input.read(buffer)) >= 0) output.write(buffer, 0, read);
      return new ExperienceConfig(new JSONObject(output.toString(StandardCharsets.UTF_8.name())));
    } catch (Exception ignored) {
      return new ExperienceConfig(new JSONObject());
    }
  }

  /**
   * Example: " *.Example.com:8080/x " is trimmed and lowercased, loses "*.", and is cut at "/" and
   * ":" to give "example.com". Returns "" for null, blank, hostless or IDN-unconvertible input.
   */
  public static String normalizeHost(String hostEntry) {
    if (hostEntry == null) return "";
    String clean = hostEntry.trim().toLowerCase(Locale.ROOT);
    if (clean.isEmpty()) return "";
    if (clean.startsWith("*.")) clean = clean.substring(2);
    // With a scheme, the host comes from Uri parsing; without one, the path and port are cut off
    // by hand.
    if (clean.contains("://")) {
      Uri uri = Uri.parse(clean);
      clean = uri.getHost();
      if (clean == null) return "";
    } else {
      int slash = clean.indexOf('/');
      if (slash >= 0) clean = clean.substring(0, slash);
      int colon = clean.indexOf(':');
      if (colon >= 0) clean = clean.substring(0, colon);
    }
    clean = clean.trim().toLowerCase(Locale.ROOT);
    if (clean.isEmpty()) return "";
    try {
      return IDN.toASCII(clean);
    } catch (Exception ignored) {
      return "";
    }
  }

  public boolean isExperienceEnabled(String method) {
    // Keys that are absent count as disabled.
    return Boolean.TRUE.equals(experiences.get(method));
  }

  public JSONObject experiencesToJson() {
    JSONObject result = new JSONObject();
    try {
      for (Map.Entry<String, Boolean> entry : experiences.entrySet()) {
        result.put(entry.getKey(), Boolean.TRUE.equals(entry.getValue()));
      }
    } catch (Exception ignored) {}
    return result;
  }
}
