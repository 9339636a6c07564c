package app.main;

import org.json.JSONObject;

/** A billing request run on the main thread, under the name AppHostCallbacks uses: BillingTask's work. */
public final class BillingOperation implements Runnable {
    public final BillingTask task;

    public BillingOperation(LicenseManager billing, JSONObject payload, MultiplexCallback callback, int index) {
        this.task = new BillingTask(billing, payload, callback, index);
    }

    @Override
    public void run() {
        task.run();
    }
}
