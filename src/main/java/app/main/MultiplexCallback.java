package app.main;

/**
 * The reply multiplexer the bridge hands out: kind 0 contact-sync permission result, 1 reply
 * through window.__AppNativeComplete, 2 reply through the web-message proxy, 3 permission gate, 4
 * billing bridge reply.
 * The behaviour is CallbackTask's.
 */
public final class MultiplexCallback extends CallbackTask {
    public MultiplexCallback(int kind, Object first, Object second) {
        super(kind, first, second);
    }

    /** Kind 4 is the billing bridge reply: the result goes back tagged with the request id. */
    @Override
    public void onResult(org.json.JSONObject result) {
        if (kind == 4) {
            ((PluginResultHandler) first).respond(LicenseManager.billingResultJson((String) second, result));
            return;
        }
        super.onResult(result);
    }

    /** The billing bridge's name for onResult. */
    public void respond(org.json.JSONObject result) {
        onResult(result);
    }
}
