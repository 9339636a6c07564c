package app.main;

import app.bridge.NativeResponse;

/**
 * The video capability is not part of this app: claims no method, and answers CAPABILITY_DISABLED
 * if handle is called anyway.
 */
public final class VideoHandler implements NativeCapabilityHandler {
    @Override
    public final boolean canHandle(String method) {
        return false;
    }

    @Override
    public final void handle(RpcRequest request, PluginResultHandler callback) {
        callback.onResult(NativeResponse.error("CAPABILITY_DISABLED", "Video capabilities are not enabled for this app.", true));
    }
}
