package app.main;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's native switches, read once from the asset native_capabilities.json: which
 * capabilities are on, which bridge methods the page may call ("name" or "namespace.*"), whether
 * the debug APIs are available, and the enterprise (kiosk) policy. A missing or broken asset
 * gives an empty config, so every capability is off and no method is allowed.
 */
public final class AppNativeConfig {
    public final boolean debug;
    private final JSONObject capabilities;
    private final JSONArray methods;
    private final JSONObject enterprisePolicy;

    public AppNativeConfig(JSONObject root) {
        debug = root.optBoolean("debug", false);
        JSONObject caps = root.optJSONObject("capabilities");
        capabilities = caps == null ? new JSONObject() : caps;
        JSONArray allowed = root.optJSONArray("methods");
        methods = allowed == null ? new JSONArray() : allowed;
        JSONObject policy = root.optJSONObject("enterprisePolicy");
        enterprisePolicy = policy == null ? new JSONObject() : policy;
    }

    public static AppNativeConfig load(Context context) {
        try (InputStream input = context.getAssets().open("native_capabilities.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = input.read(chunk)) >= 0) {
                output.write(chunk, 0, read);
            }
            return new AppNativeConfig(new JSONObject(output.toString(StandardCharsets.UTF_8.name())));
        } catch (Exception error) {
            return new AppNativeConfig(new JSONObject());
        }
    }

    public boolean isCapabilityEnabled(String capability) {
        return capabilities.optBoolean(capability, false);
    }

    public boolean isMethodAllowed(String method) {
        for (int i = 0; i < methods.length(); i++) {
            String entry = methods.optString(i, "");
            if (entry.equals(method)
                    || (entry.endsWith(".*") && method.startsWith(entry.substring(0, entry.length() - 1)))) {
                return true;
            }
        }
        return false;
    }

    /** A copy of the capability switches, so callers cannot change the config. */
    public JSONObject capabilityJson() {
        try {
            return new JSONObject(capabilities.toString());
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    public JSONObject enterprisePolicy() {
        try {
            return new JSONObject(enterprisePolicy.toString());
        } catch (Exception error) {
            return new JSONObject();
        }
    }
}
