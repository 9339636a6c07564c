/*
 * Runs one store billing call as a Runnable, picked by index: 0 starts a purchase of the payload's
 * productId and any other value consumes its purchaseToken. Both calls go to the engine held by
 * the LicenseManager, and both report to the same MultiplexCallback.
 */
package app.main;

import org.json.JSONObject;

public final class BillingTask implements Runnable {
    public final int index;
    public final LicenseManager billing;
    public final JSONObject payload;
    public final MultiplexCallback callback;

    public BillingTask(LicenseManager billing, JSONObject payload, MultiplexCallback callback, int index) {
        this.index = index;
        this.billing = billing;
        this.payload = payload;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (index) {
            case 0:
                // The executor is cast to StoreBillingEngineImpl, so an executor of any other type
                // makes this throw ClassCastException.
                StoreBillingEngineImpl engine = (StoreBillingEngineImpl) this.billing.executor;
                JSONObject payload = this.payload;
                String productId = payload.optString("productId", "");
                // Missing keys become empty strings and values are trimmed, e.g. " sku1 " becomes
                // "sku1" before it reaches the engine.
                String trimmedProductId = productId == null ? "" : productId.trim();
                String optPayload = payload.optString("payload", "");
                engine.purchase(trimmedProductId, optPayload != null ? optPayload.trim() : "", this.callback);
                break;
            default:
                StoreBillingEngineImpl engine2 = (StoreBillingEngineImpl) this.billing.executor;
                String token = this.payload.optString("purchaseToken", "");
                engine2.consume(token != null ? token.trim() : "", this.callback);
                break;
        }
    }
}
