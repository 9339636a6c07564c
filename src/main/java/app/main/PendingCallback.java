/*
 * Tracks one in-flight controller request so that it completes exactly once. complete wins a
 * compare-and-set on finished, cancels the timeout task, removes this entry from the controller's
 * pending map, then posts the result to the controller's handler. Any later call, such as a
 * timeout racing a reply, returns false and does nothing.
 */
package app.main;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class PendingCallback {
    public final AtomicBoolean finished = new AtomicBoolean(false);
    public final AppNativeController controller;
    public final JsonCallback callback;
    public final RpcRequest request;
    public final BackgroundTask timeoutTask = new BackgroundTask(3, this);

    public PendingCallback(AppNativeController controller, RpcRequest request, JsonCallback callback) {
        this.controller = controller;
        this.request = request;
        this.callback = callback;
    }

    public final boolean complete(JSONObject jSONObject) {
        if (!this.finished.compareAndSet(false, true)) {
            return false;
        }
        AppNativeController.getHandler(controller).removeCallbacks(this.timeoutTask);
        if (!this.request.id.isEmpty()) {
            // The two-argument remove drops the entry only if it still maps to this instance, so a
            // newer request reusing the id is kept.
            AppNativeController.getPendingCallbacks(controller).remove(this.request.id, this);
        }
        AppNativeController.getHandler(controller).post(new ArgumentDispatchRunnable(5, this, jSONObject));
        return true;
    }
}
