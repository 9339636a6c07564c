/*
 * Contract for one native capability: canHandle says whether a capability name is served here, and
 * handle answers a request through the callback, possibly throwing JSONException.
 */
package app.main;

import org.json.JSONException;

/**
 * Native capability contract.
 */
public interface NativeCapabilityHandler {

    boolean canHandle(String capability);

    void handle(RpcRequest request, PluginResultHandler callback)
            throws JSONException;
}
