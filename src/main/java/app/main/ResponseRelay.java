/*
 * Passes a JSON result straight to the wrapped responder; onResult and send do the same thing.
 */
package app.main;

public class ResponseRelay {
    public final app.main.NativeResponder callback;
    public ResponseRelay(app.main.NativeResponder callback) {
        this.callback = callback;
    }
    public void send(org.json.JSONObject result) {
        callback.onResult(result);
    }

    public void onResult(org.json.JSONObject result) {
        send(result);
    }
}
