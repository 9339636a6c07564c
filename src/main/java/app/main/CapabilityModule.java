package app.main;

import org.json.JSONException;

/**
 * A NativeCapabilityHandler written against NativeRequest and NativeResponder; the registry's
 * call is handed on unchanged.
 */
public interface CapabilityModule extends NativeCapabilityHandler {
    void handle(NativeRequest request, NativeResponder responder) throws JSONException;

    @Override
    default void handle(RpcRequest request, PluginResultHandler callback) throws JSONException {
        handle(new NativeRequest(request), callback);
    }
}
