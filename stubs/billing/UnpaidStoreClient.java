// STAND-IN, not a store SDK: replaces the Cafe Bazaar (Poolakey) and Myket billing clients, which no
// registry serves here. StoreBillingEngineImpl loads it by name for BAZAAR and MYKET. It answers
// unpaid: nothing can be bought, and no purchase exists unless a test puts one in OWNED itself.
package billing;

import app.main.LicenseManager;
import app.main.MultiplexCallback;
import app.main.StoreBillingEngineImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UnpaidStoreClient implements StoreBillingEngineImpl.StoreClient {
    /** Purchases a test has set: purchase token to product id. Empty by default. */
    public static final Map<String, String> OWNED = new ConcurrentHashMap<>();

    public final String store;

    public UnpaidStoreClient(String store) {
        this.store = store;
    }

    @Override
    public void purchase(String productId, String productType, String payload, MultiplexCallback callback) {
        callback.respond(LicenseManager.errorJson("USER_CANCELLED", "Stand-in store: no payment was made."));
    }

    @Override
    public void consume(String purchaseToken, MultiplexCallback callback) {
        if (OWNED.remove(purchaseToken) == null) {
            callback.respond(LicenseManager.errorJson("NOT_OWNED", "The product is not owned."));
            return;
        }
        try {
            callback.respond(new JSONObject().put("ok", true).put("consumed", true).put("purchaseToken", purchaseToken));
        } catch (Exception e) {
            callback.respond(LicenseManager.errorJson("INTERNAL", "Consume result could not be created."));
        }
    }

    @Override
    public void queryPurchases(MultiplexCallback callback) {
        try {
            JSONArray purchases = new JSONArray();
            for (Map.Entry<String, String> owned : OWNED.entrySet()) {
                purchases.put(new JSONObject().put("productId", owned.getValue()).put("purchaseToken", owned.getKey())
                        .put("state", "PURCHASED").put("store", store));
            }
            callback.respond(new JSONObject().put("ok", true).put("purchases", purchases));
        } catch (Exception e) {
            callback.respond(LicenseManager.errorJson("INTERNAL", "Purchases could not be read."));
        }
    }

    @Override
    public void close() {
    }
}
