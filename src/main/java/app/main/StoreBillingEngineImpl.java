/*
 * Routes the page's billing requests either to a Play Billing client or to a StoreClient loaded by
 * reflection, whichever start() set up for the store. A Play purchase runs in three steps:
 * purchase() stores its callback and product in pendingPurchase and pendingProduct, launch()
 * queries the product details and opens the billing flow, and onPurchasesUpdated() answers and
 * clears that one slot. consume() and queryPurchases() check availability, then readiness, in the
 * same order, and delegated StoreClient calls skip the Play checks entirely. start() must run
 * before any request, and stop() answers a purchase that is still waiting. Play result codes
 * become page error codes through errorFor(), and purchases become JSON through purchaseJson().
 */
package app.main;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The store behind the web billing bridge, chosen by BillingState.store. GOOGLE_PLAY goes through
 * the Play Billing library; BAZAAR and MYKET have no SDK here and use a StoreClient stand-in when
 * one is on the class path (STAND_IN_CLASS), else they answer BILLING_UNAVAILABLE. Nothing is sold
 * while the billing state is unavailable, and a product must be an active catalog product.
 * Every answer goes to the request's MultiplexCallback on the main thread.
 */
public final class StoreBillingEngineImpl implements PurchasesUpdatedListener, BillingClientStateListener {
    /** A store without a served SDK, seen through the calls the engine makes. */
    public interface StoreClient {
        /**
         * The engine passes the catalog product's id and type and the page payload unchanged; the
         * implementation answers the callback itself.
         */
        void purchase(String productId, String productType, String payload, MultiplexCallback callback);

        /**
         * Receives a token that has already been checked to be non-empty.
         */
        void consume(String purchaseToken, MultiplexCallback callback);

        void queryPurchases(MultiplexCallback callback);

        void close();
    }

    /** The stand-in for BAZAAR and MYKET (stubs/billing), loaded by name when present. */
    public static final String STAND_IN_CLASS = "billing.UnpaidStoreClient";

    /**
     * Serves as the builder context, the activity that launchBillingFlow opens over, and the
     * runOnUiThread target for asynchronous Play results.
     */
    public final MainActivity activity;
    /**
     * Supplies the available flag, the store name and the product catalog searched by findProduct.
     */
    public final BillingState state;
    /**
     * Set only for GOOGLE_PLAY in start() and nulled by stop(), so isReady() is false for every
     * other store and after stopping.
     */
    public BillingClient client;
    /**
     * When non-null, purchase, consume and queryPurchases hand the request over before any Play
     * readiness check.
     */
    public StoreClient storeClient;
    /**
     * Holds at most one waiting Play purchase; it is cleared when the launch fails, when
     * onPurchasesUpdated runs, and when stop() runs.
     */
    public MultiplexCallback pendingPurchase;
    /**
     * Tells onPurchasesUpdated which product to look for in the returned purchases and whether to
     * acknowledge it.
     */
    public BillingProduct pendingProduct;

    public StoreBillingEngineImpl(MainActivity activity, BillingState state) {
        this.activity = activity;
        this.state = state;
    }

    /**
     * Does nothing when billing is unavailable, so no client exists and every request answers
     * BILLING_UNAVAILABLE.
     */
    public void start() {
        if (!state.available) return;
        if ("GOOGLE_PLAY".equals(state.store)) {
            // Turning on pending one-time purchases lets purchases arrive in the PENDING state,
            // which purchaseJson reports as "PENDING".
            client = BillingClient.newBuilder(activity)
                    .setListener(this)
                    .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                    .build();
            // The connection opens asynchronously; until it is ready, isReady() is false and
            // requests answer "The store is not connected."
            client.startConnection(this);
            return;
        }
        try {
            // Needs a public constructor taking the store name; any failure, including a class
            // that is not a StoreClient, leaves storeClient null, so later requests fail at
            // isReady() with BILLING_UNAVAILABLE.
            storeClient = (StoreClient) Class.forName(STAND_IN_CLASS).getConstructor(String.class).newInstance(state.store);
        } catch (Exception e) {
            Log.w("StoreBilling", "No billing client for " + state.store);
        }
    }

    /**
     * Nulling both clients makes later requests fail the readiness check, and a purchase result
     * that arrives after this finds pendingPurchase null and is dropped.
     */
    public void stop() {
        if (client != null) client.endConnection();
        if (storeClient != null) storeClient.close();
        client = null;
        storeClient = null;
        if (pendingPurchase != null) {
            pendingPurchase.respond(LicenseManager.errorJson("BILLING_UNAVAILABLE", "Billing was stopped."));
            pendingPurchase = null;
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        // A failed setup is only logged, with no retry, so requests keep answering
        // BILLING_UNAVAILABLE.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w("StoreBilling", "Billing setup failed: " + result.getResponseCode());
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // The next request finds the client not ready and answers BILLING_UNAVAILABLE.
    }

    /**
     * Checks run in this order: availability, an active catalog product, a free purchase slot,
     * delegation, then readiness. For example, an inactive product answers PRODUCT_NOT_FOUND even
     * while the store is connected.
     */
    public void purchase(String productId, String payload, MultiplexCallback callback) {
        BillingProduct product = findProduct(productId);
        if (!state.available) {
            callback.respond(LicenseManager.errorJson("BILLING_UNAVAILABLE", "Billing is not available."));
            return;
        }
        if (product == null) {
            callback.respond(LicenseManager.errorJson("PRODUCT_NOT_FOUND", "Product is not in the billing catalog."));
            return;
        }
        if (pendingPurchase != null) {
            callback.respond(LicenseManager.errorJson("PURCHASE_IN_PROGRESS", "Another purchase is in progress."));
            return;
        }
        // Delegated purchases never fill pendingPurchase, so the slot check never blocks them.
        if (storeClient != null) {
            storeClient.purchase(product.productId, product.productType, payload, callback);
            return;
        }
        if (!isReady()) {
            callback.respond(LicenseManager.errorJson("BILLING_UNAVAILABLE", "The store is not connected."));
            return;
        }
        // The slot is taken before the asynchronous details query, so a second purchase made
        // during the query gets PURCHASE_IN_PROGRESS.
        pendingPurchase = callback;
        pendingProduct = product;
        String type = playType(product.productType);
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(product.productId).setProductType(type).build()))
                .build();
        // Moves the details result onto the main thread before the billing flow is launched over
        // the activity.
        client.queryProductDetailsAsync(params, (result, details) -> activity.runOnUiThread(() -> launch(result, details, payload)));
    }

    private void launch(BillingResult result, List<ProductDetails> details, String payload) {
        // Reads the slot instead of a captured callback, so a purchase that stop() cleared during
        // the query never opens a flow.
        MultiplexCallback callback = pendingPurchase;
        if (callback == null) return;
        // Frees the slot on failure so that the next purchase can start.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || details == null || details.isEmpty()) {
            pendingPurchase = null;
            callback.respond(LicenseManager.errorJson("PRODUCT_NOT_FOUND", "The store does not offer this product."));
            return;
        }
        ProductDetails productDetails = details.get(0);
        BillingFlowParams.ProductDetailsParams.Builder item = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);
        List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
        // Uses the first subscription offer's token; in-app products have no offers and skip this.
        if (offers != null && !offers.isEmpty()) item.setOfferToken(offers.get(0).getOfferToken());
        BillingFlowParams.Builder flow = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(item.build()));
        // Only a payload of 1 to 64 characters is attached; a 65-character payload is dropped and
        // the purchase goes on without it.
        if (payload != null && !payload.isEmpty() && payload.length() <= 64) flow.setObfuscatedProfileId(payload);
        BillingResult launched = client.launchBillingFlow(activity, flow.build());
        // On OK the answer comes later through onPurchasesUpdated; only a failed launch is
        // answered here, for example ITEM_ALREADY_OWNED becomes ALREADY_OWNED.
        if (launched.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            pendingPurchase = null;
            callback.respond(errorFor(launched));
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // The slot is cleared before anything else so that every outcome frees it; an update that
        // arrives with no waiting purchase is ignored.
        MultiplexCallback callback = pendingPurchase;
        BillingProduct product = pendingProduct;
        pendingPurchase = null;
        pendingProduct = null;
        if (callback == null) return;
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            callback.respond(errorFor(result));
            return;
        }
        for (Purchase purchase : purchases) {
            // Only the first purchase that lists the pending product is answered; the others are
            // skipped.
            if (!purchase.getProducts().contains(product.productId)) continue;
            // Consumables are left for the page to consume; other products are acknowledged here.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()
                    && !"CONSUMABLE".equalsIgnoreCase(product.consumptionType)) {
                // The acknowledgement is sent without waiting and its result is ignored, so the
                // reply still shows "acknowledged": false for this purchase.
                client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken()).build(), ack -> { });
            }
            try {
                callback.respond(new JSONObject().put("ok", true).put("purchase", purchaseJson(purchase)));
            } catch (Exception e) {
                callback.respond(LicenseManager.errorJson("INTERNAL", "Purchase result could not be created."));
            }
            return;
        }
        // An OK result with no purchase for the product is reported as STORE_ERROR.
        callback.respond(LicenseManager.errorJson("STORE_ERROR", "The store returned no purchase for this product."));
    }

    /**
     * The token is checked before availability, so an empty token answers INVALID_REQUEST even
     * when billing is off.
     */
    public void consume(String purchaseToken, MultiplexCallback callback) {
        if (purchaseToken == null || purchaseToken.isEmpty()) {
            callback.respond(LicenseManager.errorJson("INVALID_REQUEST", "purchaseToken is required."));
            return;
        }
        if (!state.available) {
            callback.respond(LicenseManager.errorJson("BILLING_UNAVAILABLE", "Billing is not available."));
            return;
        }
        if (storeClient != null) {
            storeClient.consume(purchaseToken, callback);
            return;
        }
        if (!isReady()) {
            callback.respond(LicenseManager.errorJson("BILLING_UNAVAILABLE", "The store is not connected."));
            return;
        }
        // On success the reply echoes the token the store returned.
        client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                (result, token) -> activity.runOnUiThread(() -> {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        callback.respond(errorFor(result));
                        return;
                    }
                    try {
                        callback.respond(new JSONObject().put("ok", true).put("consumed", true).put("purchaseToken", token));
                    } catch (Exception e) {
                        callback.respond(LicenseManager.errorJson("INTERNAL", "Consume result could not be created."));
                    }
                }));
    }

    /**
     * Queries in-app purchases, then subscriptions inside the first callback, and builds a single
     * reply on the main thread.
     */
    public void queryPurchases(MultiplexCallback callback) {
        if (!state.available) {
            callback.respond(LicenseManager.errorJson("BILLING_UNAVAILABLE", "Billing is not available."));
            return;
        }
        if (storeClient != null) {
            storeClient.queryPurchases(callback);
            return;
        }
        if (!isReady()) {
            callback.respond(LicenseManager.errorJson("BILLING_UNAVAILABLE", "The store is not connected."));
            return;
        }
        // Filled only in the final callback, with in-app purchases first and subscriptions after
        // them.
        JSONArray all = new JSONArray();
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (inappResult, inapp) -> client.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                        (subsResult, subs) -> activity.runOnUiThread(() -> {
                            // A failed in-app query fails the whole call, while a failed
                            // subscription query is skipped: in-app OK with 2 purchases plus a
                            // subscription error gives ok true with 2 purchases.
                            if (inappResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                callback.respond(errorFor(inappResult));
                                return;
                            }
                            try {
                                for (Purchase purchase : inapp) all.put(purchaseJson(purchase));
                                if (subsResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    for (Purchase purchase : subs) all.put(purchaseJson(purchase));
                                }
                                callback.respond(new JSONObject().put("ok", true).put("purchases", all));
                            } catch (Exception e) {
                                callback.respond(LicenseManager.errorJson("INTERNAL", "Purchases could not be read."));
                            }
                        })));
    }

    /**
     * False while the client is connecting, after a disconnect, and when no Play client exists.
     */
    private boolean isReady() {
        return client != null && client.isReady();
    }

    /**
     * Returns the first active match; a missing, inactive or null id gives null.
     */
    private BillingProduct findProduct(String productId) {
        for (BillingProduct product : state.products) {
            if (product.active && product.productId.equals(productId)) return product;
        }
        return null;
    }

    /**
     * Anything other than exactly "SUBS", including "subs" or null, maps to INAPP.
     */
    private static String playType(String productType) {
        return "SUBS".equals(productType) ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP;
    }

    /**
     * Shared by purchase and query replies. productId is the first listed product or "", a missing
     * orderId becomes "", and any state other than purchased or pending becomes "UNSPECIFIED".
     */
    public static JSONObject purchaseJson(Purchase purchase) throws Exception {
        int purchaseState = purchase.getPurchaseState();
        return new JSONObject()
                .put("productId", purchase.getProducts().isEmpty() ? "" : purchase.getProducts().get(0))
                .put("productIds", new JSONArray(purchase.getProducts()))
                .put("purchaseToken", purchase.getPurchaseToken())
                .put("orderId", purchase.getOrderId() == null ? "" : purchase.getOrderId())
                .put("state", purchaseState == Purchase.PurchaseState.PURCHASED ? "PURCHASED"
                        : purchaseState == Purchase.PurchaseState.PENDING ? "PENDING" : "UNSPECIFIED")
                .put("acknowledged", purchase.isAcknowledged())
                .put("autoRenewing", purchase.isAutoRenewing())
                .put("purchaseTime", purchase.getPurchaseTime())
                .put("quantity", purchase.getQuantity())
                .put("originalJson", purchase.getOriginalJson())
                .put("signature", purchase.getSignature());
    }

    /**
     * Three Play codes collapse into BILLING_UNAVAILABLE with the store's debug message; any code
     * not listed becomes STORE_ERROR.
     */
    private static JSONObject errorFor(BillingResult result) {
        switch (result.getResponseCode()) {
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return LicenseManager.errorJson("USER_CANCELLED", "The purchase was cancelled.");
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return LicenseManager.errorJson("ALREADY_OWNED", "The product is already owned.");
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return LicenseManager.errorJson("NOT_OWNED", "The product is not owned.");
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return LicenseManager.errorJson("BILLING_UNAVAILABLE", result.getDebugMessage());
            default:
                return LicenseManager.errorJson("STORE_ERROR", result.getDebugMessage());
        }
    }
}
