/*
 * Answers bridge RPC calls in one of two modes fixed at construction: mode 0 serves the core.*
 * methods, and any other mode serves the two debug methods. Each handled call passes a single
 * result to the callback, built from the shared config and experience objects. The host object is
 * read differently per mode: as a WebRequestForwarder in mode 0 for core.supports, and as a
 * WebView in debug mode for the page origin. Callers must therefore pass a host whose type matches
 * the mode.
 */
package app.main;

import android.webkit.WebView;

public final class CoreCapability implements NativeCapabilityHandler {
    /**
     * Selects the method set: 0 for core.* names, every other value for the debug names.
     */
    public final int mode;

    public final app.main.AppNativeConfig config;
    public final app.main.ExperienceConfig experience;
    public final Object host;
    public CoreCapability(app.main.AppNativeConfig config, app.main.ExperienceConfig experience, Object host, int mode) {
        this.mode = mode; this.config = config;
        this.experience = experience;
        this.host = host;
    }
    @Override
    public final boolean canHandle(String method) {
        switch (mode) {
            // Matching is by prefix, so any core.* name is claimed even when handle has no case
            // for it; such names fall to the CAPABILITY_UNAVAILABLE default.
            case 0: return method.startsWith("core.");
            default: return "debug.getCapabilities".equals(method)
                        || "debug.getBridgeInfo".equals(method);
        }
    }
    @Override
    public final void handle(app.main.RpcRequest request, app.main.PluginResultHandler callback) throws org.json.JSONException {
        switch (mode) {
            case 0:
                switch (request.method) {
                    case "core.initialize":
                        org.json.JSONObject out = new org.json.JSONObject();
                        out.put("available", true);
                        out.put("sdkVersion", "1.0.0");
                        out.put("apiVersion", "1");
                        out.put("bridgeVersion", "1.0.0");
                        out.put("platform", "android");
                        out.put("capabilities", config.capabilityJson());
                        out.put("experience", experience.experiencesToJson());
                        callback.onResult(app.bridge.NativeResponse.success(out));
                        break;
                    case "core.getCapabilities":
                        callback.onResult(app.bridge.NativeResponse.success(config.capabilityJson()));
                        break;
                    case "core.getExperience":
                        callback.onResult(app.bridge.NativeResponse.success(new org.json.JSONObject().put("experience", experience.experiencesToJson())));
                        break;
                    case "core.hasExperience": {
                        // A missing key becomes the empty string, which is still passed to
                        // isExperienceEnabled.
                        String key = request.payload.optString("key", "");
                        boolean enabled = experience.isExperienceEnabled(key);
                        // The same flag is sent under both the enabled and hasExperience keys.
                        callback.onResult(app.bridge.NativeResponse.success(new org.json.JSONObject().put("enabled", enabled).put("hasExperience", enabled)));
                        break;
                    }
                    case "core.supports": {
                        // Requires the host to be a WebRequestForwarder; its controller is asked
                        // whether the method named in the payload is supported, with a missing
                        // name sent as the empty string.
                        WebRequestForwarder binder = (WebRequestForwarder) host;
                        boolean supported = app.main.AppNativeController.supports(binder.controller,request.payload.optString("method", ""));
                        callback.onResult(app.bridge.NativeResponse.success(new org.json.JSONObject().put("supported", supported)));
                        break;
                    }
                    default:
                        // Reached for core.* names that have no case here, for example core.foo.
                        callback.onResult(app.bridge.NativeResponse.error("CAPABILITY_UNAVAILABLE", "This native method is not available.", true));
                }
                break;
            default:
                // canHandle claims the debug methods in every build, and this check refuses them
                // when config.debug is false.
                if (!config.debug) {
                    callback.onResult(app.bridge.NativeResponse.error("CAPABILITY_DISABLED", "Debug APIs are not available in this build.", false));
                    break;
                }
                // Repeats the core.initialize fields and adds origin, the host WebView's current
                // URL; String.valueOf turns a null URL into the text "null".
                callback.onResult(app.bridge.NativeResponse.success(new org.json.JSONObject().put("available", true).put("sdkVersion", "1.0.0")
                        .put("apiVersion", "1").put("bridgeVersion", "1.0.0").put("platform", "android")
                        .put("capabilities", config.capabilityJson()).put("experience", experience.experiencesToJson())
                        .put("origin", String.valueOf(((WebView) host).getUrl()))));
                break;
        }
    }

}
