/*
 * Holds the billing platform, availability flag, store name and product list, and converts between
 * these and JSON. parseProducts builds an immutable product list from a JSON array, skipping
 * unusable entries and normalising product and consumption types. readBillingConfig returns the
 * raw text of the store_billing.json asset. toJson writes the state back out with an sdk label
 * picked from the store name, listing only active products.
 */
package app.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BillingState {
    public final boolean available;
    public final String platform;
    public final List<BillingProduct> products;
    public final String store;

    public BillingState(String platform, boolean available, String store, List<BillingProduct> products) {
        this.platform = platform;
        this.available = available;
        this.store = store;
        this.products = products;
    }

    /**
     * A null array yields an empty list. Otherwise the result is wrapped unmodifiable, so callers
     * cannot add to it.
     */
    public static List<BillingProduct> parseProducts(JSONArray jSONArray) {
        if (jSONArray == null) {
            return Collections.emptyList();
        }
        ArrayList<BillingProduct> arrayList = new ArrayList<BillingProduct>();
        for (int i = 0; i < jSONArray.length(); ++i) {
            String productId;
            JSONObject jSONObject = jSONArray.optJSONObject(i);
            // Entries that are not objects, or whose ProductId is missing or blank after trimming,
            // are skipped silently rather than failing the whole parse.
            if (jSONObject == null || (productId = jSONObject.optString("ProductId", "").trim()).isEmpty()) continue;
            // Only SUBS, in any letter case, is kept as a subscription. A missing or unknown type
            // becomes INAPP, so "subs" gives "SUBS" and "consumable" gives "INAPP".
            String productType = "SUBS".equalsIgnoreCase(jSONObject.optString("ProductType", "INAPP")) ? "SUBS" : "INAPP";
            String consumptionType = jSONObject.optString("ConsumptionType", "CONSUMABLE");
            // Subscriptions never carry a consumption type, so any ConsumptionType given for a
            // SUBS product is overwritten.
            if ("SUBS".equals(productType)) {
                consumptionType = "NOT_APPLICABLE";
            }
            // A product with no IsActive field counts as active.
            arrayList.add(new BillingProduct(productId, jSONObject.optString("Title", ""), productType, consumptionType, jSONObject.optBoolean("IsActive", true)));
        }
        return Collections.unmodifiableList(arrayList);
    }

    /**
     * Lines are joined without separators, so line breaks in the asset are dropped. A missing
     * asset throws IOException, and both streams are closed by the try-with-resources.
     */
    public static String readBillingConfig(MainActivity context) throws IOException {
        try (InputStream inputStream = context.getAssets().open("store_billing.json");
             BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));){
            StringBuilder stringBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            return stringBuilder.toString();
        }
    }

    public final JSONObject toJson() {
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("available", this.available);
            jSONObject.put("platform", this.platform);
            String storeName = this.store;
            // JSONObject.NULL keeps the "store" key present with a null value, because put with a
            // plain null removes the key in org.json.
            jSONObject.put("store", storeName == null ? JSONObject.NULL : storeName);
            // BAZAAR, MYKET and GOOGLE_PLAY each map to their own SDK label. Any other store,
            // including null, gives "None".
            jSONObject.put("sdk", "BAZAAR".equals(this.store) ? "Poolakey" : ("MYKET".equals(this.store) ? "MyketBillingClient" : ("GOOGLE_PLAY".equals(this.store) ? "GooglePlayBillingLibrary9" : "None")));
            JSONArray jSONArray = new JSONArray();
            for (BillingProduct billingProduct : this.products) {
                // Inactive products are left out of the output entirely rather than flagged.
                if (!billingProduct.active) continue;
                JSONObject jSONObject2 = new JSONObject();
                jSONObject2.put("productId", billingProduct.productId);
                jSONObject2.put("title", billingProduct.title);
                jSONObject2.put("productType", billingProduct.productType);
                jSONObject2.put("consumptionType", billingProduct.consumptionType);
                jSONArray.put(jSONObject2);
            }
            jSONObject.put("products", jSONArray);
            return jSONObject;
        }
        catch (Exception exception) {
            // Any failure returns an empty object instead of a partly filled one.
            return new JSONObject();
        }
    }
}
