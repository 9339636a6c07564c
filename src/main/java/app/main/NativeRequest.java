package app.main;

import org.json.JSONObject;

/**
 * A request as the capability modules read it: the method name and its payload, taken from the
 * RpcRequest that the registry dispatches.
 */
public final class NativeRequest {
    public final String method;
    public final JSONObject payload;

    public NativeRequest(RpcRequest request) {
        this.method = request.method;
        this.payload = request.payload;
    }
}
