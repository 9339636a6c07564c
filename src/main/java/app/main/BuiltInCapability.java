/*
 * Builds one BuiltInCapabilityModule from the kind and host given at construction. It forwards
 * canHandle and handle to that module unchanged, so its behaviour is entirely the module's.
 */
package app.main;

import org.json.JSONException;

/** A built-in capability family of BuiltInCapabilityModule, under the name the controller uses. */
public final class BuiltInCapability implements NativeCapabilityHandler {
    public final BuiltInCapabilityModule handler;

    public BuiltInCapability(int kind, Object host) {
        this.handler = new BuiltInCapabilityModule(kind, host);
    }

    @Override
    public boolean canHandle(String method) {
        return handler.canHandle(method);
    }

    @Override
    public void handle(RpcRequest request, PluginResultHandler callback) throws JSONException {
        handler.handle(request, callback);
    }
}
