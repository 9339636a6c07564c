package app.main;

import org.json.JSONObject;

/**
 * The responder as the capability modules name it. PluginResultHandler is its implementation;
 * a is the short name some modules use for onResult.
 */
public interface NativeResponder extends JsonConsumer {
    default void a(JSONObject response) {
        onResult(response);
    }
}
