/*
 * Claims no methods, and if handle is still called it answers with a CAPABILITY_DISABLED error.
 */
package app.main;

public final class DisabledCapability implements NativeCapabilityHandler {
    @Override
    public final boolean canHandle(String method) { return false; }
    @Override
    public final void handle(app.main.RpcRequest request, app.main.PluginResultHandler callback) { callback.onResult(app.bridge.NativeResponse.error("CAPABILITY_DISABLED", "This native capability is not enabled for the app.", true)); }
}
