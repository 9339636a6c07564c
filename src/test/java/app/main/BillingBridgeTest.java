/*
 * Exercises the billing bridge by posting JSON text to the appBuilderBillingBridge listener
 * through the WebMessageHost shadow and parsing the replies posted back. Each test starts a page
 * and idles four seconds, so that no gesture is recent until page.tap() makes one. post() returns
 * the first reply added by its own message, or null, and call() wraps an id, action and args and
 * checks that the id is echoed. The tests cover the injected shim's status, the origin and frame
 * checks, malformed requests, the gesture rule for purchase, and a store configuration built in
 * the test whose engine sells nothing.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.host.Page;
import app.host.WebMessageHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/** window.AppBuilderBilling over the appBuilderBillingBridge web-message listener (store_billing.json: DIRECT). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebMessageHost.class, instrumentedPackages = "org.chromium.support_lib_glue")
public class BillingBridgeTest {
    private static final String ORIGIN = "https://musicapp.example";
    private Page page;
    private WebMessageHost host;

    @Before
    public void start() {
        page = Page.start();
        host = Shadow.extract(page.webView);
        page.idleFor(4000); // past the gesture window, so only a tap makes a gesture recent
    }

    private JSONObject post(boolean mainFrame, String text) throws Exception {
        WebMessageHost.Listener listener = host.listeners.get("appBuilderBillingBridge");
        // Counts the replies before posting, so the reply this message produced is read even after
        // earlier calls in the same test.
        int before = listener.replies.size();
        // Delivery must succeed; false would mean the origin matched none of the listener's rules.
        assertTrue(host.post("appBuilderBillingBridge", ORIGIN, mainFrame, text));
        // The bridge answers only after looper work runs, so the page is idled before the replies
        // are read.
        page.idle();
        return listener.replies.size() > before ? new JSONObject(listener.replies.get(before)) : null;
    }

    private JSONObject call(String id, String action, JSONObject args) throws Exception {
        JSONObject reply = post(true, new JSONObject().put("id", id).put("action", action).put("args", args).toString());
        // The reply echoes the request id, which links each reply to its call.
        assertEquals(id, reply.getString("id"));
        return reply.getJSONObject("result");
    }

    @Test
    public void loadedPageGetsTheShimAndItsCallsAreAnswered() throws Exception {
        shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, ORIGIN);
        page.idleFor(1000); // the page's content check is asked 600 ms after the load
        // Resolves the pending script that reads innerText with the JSON-encoded string ok; only
        // after this is the shim script looked for.
        host.answer("innerText", "\"ok\"");
        page.idle();
        // The status expected for this build is not available, platform DIRECT, no store, SDK None
        // and no products, embedded in the shim as a quoted JSON string.
        String status = new JSONObject().put("available", false).put("platform", "DIRECT").put("store", JSONObject.NULL)
                .put("sdk", "None").put("products", new JSONArray()).toString();
        assertTrue(page.scripts().stream().anyMatch(s -> s.contains("g.AppBuilderBilling=") && s.contains(JSONObject.quote(status))));
        JSONObject catalog = call("b1", "catalog", new JSONObject());
        assertTrue(catalog.getBoolean("ok"));
        assertEquals(0, catalog.getJSONArray("products").length());
        assertEquals("BILLING_UNAVAILABLE", call("b2", "queryPurchases", new JSONObject()).getString("code"));
    }

    @Test
    public void onlyTheTopLevelAllowedPageIsServed() throws Exception {
        // The other origin is not in the listener's rules, so nothing is delivered.
        assertFalse(host.post("appBuilderBillingBridge", "https://other.example", true, "{\"id\":\"x\",\"action\":\"catalog\"}"));
        // The allowed origin in a subframe: the message arrives but is refused with HOST_DENIED
        // and an empty id.
        JSONObject reply = post(false, "{\"id\":\"x\",\"action\":\"catalog\"}");
        assertEquals("", reply.getString("id"));
        assertEquals("HOST_DENIED", reply.getJSONObject("result").getString("code"));
    }

    @Test
    public void invalidRequestsAreRefused() throws Exception {
        // The loop stops once the text is longer than 16384 characters, so the last case is a
        // request that is valid JSON but too long.
        StringBuilder big = new StringBuilder("{\"id\":\"x\",\"action\":\"catalog\",\"p\":\"");
        while (big.length() <= 16384) big.append("aaaaaaaa");
        // The four cases are text that is not JSON, a request without an id, a request without an
        // action, and the over-long one; each gets INVALID_REQUEST with an empty id.
        for (String text : new String[] {"not json", "{\"action\":\"catalog\"}", "{\"id\":\"x\"}", big.append("\"}").toString()}) {
            JSONObject reply = post(true, text);
            assertEquals(text, "", reply.getString("id"));
            assertEquals(text, "INVALID_REQUEST", reply.getJSONObject("result").getString("code"));
        }
        // An unknown action, and consume without a purchaseToken, are refused as invalid even with
        // a proper id.
        assertEquals("INVALID_REQUEST", call("b1", "refund", new JSONObject()).getString("code"));
        assertEquals("INVALID_REQUEST", call("b2", "consume", new JSONObject()).getString("code"));
    }

    @Test
    public void purchaseNeedsARecentGestureAndTheDirectBuildHasNoStore() throws Exception {
        JSONObject args = new JSONObject().put("productId", "coins_100");
        // There has been no tap since the four-second idle, so the gesture check refuses the
        // purchase.
        assertEquals("USER_GESTURE_REQUIRED", call("b1", "purchase", args).getString("code"));
        page.tap();
        // After a tap the gesture check passes, and the DIRECT build then reports billing as
        // unavailable.
        assertEquals("BILLING_UNAVAILABLE", call("b2", "purchase", args).getString("code"));
        assertEquals("BILLING_UNAVAILABLE", call("b3", "consume", new JSONObject().put("purchaseToken", "t1")).getString("code"));
    }

    @Test
    public void aStoreWithoutItsSdkSellsNothing() throws Exception {
        // A BAZAAR state built in the test with two products, old_pack marked IsActive false.
        BillingState state = new BillingState("BAZAAR", true, "BAZAAR", BillingState.parseProducts(new JSONArray()
                .put(new JSONObject().put("ProductId", "coins_100"))
                .put(new JSONObject().put("ProductId", "old_pack").put("IsActive", false))));
        StoreBillingEngineImpl engine = new StoreBillingEngineImpl(page.activity, state);
        engine.start();
        // Replaces the activity's bridge, so later posts are served with this state and engine.
        page.activity.billingBridge = new LicenseManager(page.activity, page.webView, state, engine);
        page.tap();
        // The product is listed, yet the purchase is refused.
        assertFalse(call("b1", "purchase", new JSONObject().put("productId", "coins_100")).getBoolean("ok"));
        page.tap();
        // An inactive product is reported as not found.
        assertEquals("PRODUCT_NOT_FOUND", call("b2", "purchase", new JSONObject().put("productId", "old_pack")).getString("code"));
        assertEquals(0, call("b3", "queryPurchases", new JSONObject()).getJSONArray("purchases").length());
    }
}
