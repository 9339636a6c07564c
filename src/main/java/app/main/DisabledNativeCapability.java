/*
 * Handler that claims no method names and, if called anyway, answers with a CAPABILITY_DISABLED
 * error carrying a true flag.
 */
package app.main;

import app.bridge.NativeResponse;

public final class DisabledNativeCapability
implements NativeCapabilityHandler {
    @Override
    public final boolean canHandle(String method) {
        return false;
    }

    @Override
    public final void handle(RpcRequest rpcRequest, PluginResultHandler callback) {
        callback.onResult(NativeResponse.error("CAPABILITY_DISABLED", "This native capability is not enabled for the app.", true));
    }
}
