/*
 * Checks the page's transport to native code through Page helpers: invoke() sends raw request
 * text, reply(id) reads the answer for an id, call() returns the reply to a method call, and
 * events(name) collects events pushed to the page. Requests are JSON carrying an id, a method, a
 * bridgeAuth token and a payload, and refusals come back with ok false and an error code. The
 * tests cover SDK injection and the token check, lifecycle and system events, malformed and
 * foreign requests, the three-second gesture window, timeouts, repeated ids and cancellation.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.net.ConnectivityManager;

import app.host.Page;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page's transport to native code, the SDK it gets and the events it hears. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTransportTest {
    /**
     * Asserts a refusal, with the reply as the failure message, and returns its error code.
     */
    private static String code(JSONObject reply) throws Exception {
        assertFalse(String.valueOf(reply), reply.getBoolean("ok"));
        return reply.getJSONObject("error").getString("code");
    }

    /**
     * Builds a full protocol-1 request carrying the page's token, a timeout and a payload naming
     * camera.
     */
    private static String request(Page page, String id, String method, int timeoutMs) throws Exception {
        return new JSONObject().put("protocol", 1).put("id", id).put("method", method).put("bridgeAuth", page.token())
                .put("timeoutMs", timeoutMs).put("payload", new JSONObject().put("name", "camera")).toString();
    }

    @Test
    public void loadedPageGetsTheSdkWhoseTokenAloneOpensTheBridge() throws Exception {
        Page page = Page.start();
        shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, "https://musicapp.example/library");
        page.idle();
        String sdk = page.scripts().stream().filter(s -> s.contains("window.__AppNativeSecureToken=")).findFirst().get();
        // The injected SDK holds the token, uses __AppNativeComplete as the reply path and sends
        // request text through __AppNativeJava.invoke.
        assertTrue(sdk.contains("window.__AppNativeComplete = complete") && sdk.contains("window.__AppNativeJava.invoke(text)"));
        assertTrue(sdk.contains("window.AppNativeReady=true") && sdk.contains("'appnative-ready'"));
        String token = page.token();
        page.tap();
        // contacts.beginSync with the token and a fresh tap gets past the transport and is refused
        // only for consent, which shows that the token opened the bridge.
        JSONObject request = new JSONObject().put("id", "c1").put("method", "contacts.beginSync").put("bridgeAuth", token)
                .put("payload", new JSONObject().put("reuseConsent", true));
        page.invoke(request.toString());
        assertEquals("CONSENT_REQUIRED", code(page.reply("c1")));
        page.invoke(new JSONObject().put("id", "f1").put("method", "core.initialize").toString()); // a frame has no token
        assertEquals("ORIGIN_NOT_ALLOWED", code(page.reply("f1")));
        // A new page load starts, and after it the same request with the earlier token is refused.
        shadowOf(page.webView).getWebViewClient().onPageStarted(page.webView, "https://musicapp.example/next", null);
        page.invoke(request.put("id", "c2").toString());
        assertEquals("ORIGIN_NOT_ALLOWED", code(page.reply("c2")));
        // phone.requestNumber with the same stale token gets NOT_SUPPORTED rather than
        // ORIGIN_NOT_ALLOWED.
        page.invoke(request.put("id", "c3").put("method", "phone.requestNumber").toString());
        assertEquals("NOT_SUPPORTED", code(page.reply("c3")));
    }

    @Test
    public void lifecycleBackThemeAndNetworkReachThePageAsEvents() throws Exception {
        Page page = Page.start();
        // One pause and one resume, which should give exactly one pause event and one background
        // event.
        page.controller.pause().resume();
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        Configuration night = new Configuration(page.activity.getResources().getConfiguration());
        night.uiMode = Configuration.UI_MODE_NIGHT_YES;
        page.activity.onConfigurationChanged(night);
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Reports the active network as lost to each registered callback, which is expected to
        // reach the page as networkChanged.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(connectivity.getActiveNetwork());
        }
        page.idle();
        assertEquals(1, page.events("pause").size());
        assertEquals(1, page.events("background").size());
        // Only the presence of resume and networkChanged is checked, not their counts.
        assertFalse(page.events("resume").isEmpty());
        assertEquals(1, page.events("backButton").size());
        assertEquals("dark", page.events("themeChanged").get(0).getString("scheme"));
        assertFalse(page.events("networkChanged").isEmpty());
    }

    @Test
    public void badJsonUnknownMethodsAndForeignPagesAreRefused() throws Exception {
        Page page = Page.start();
        page.invoke("not json");
        // Unparseable text carries no id, so its reply is read under the empty id.
        assertEquals("INVALID_ARGUMENT", code(page.reply("")));
        // An unknown namespace gets CAPABILITY_DISABLED, while an unknown method of core gets
        // CAPABILITY_UNAVAILABLE.
        assertEquals("CAPABILITY_DISABLED", code(page.call("nowhere.method", null)));
        assertEquals("CAPABILITY_UNAVAILABLE", code(page.call("core.nothing", null)));
        // After navigating to another host, even core.initialize is refused.
        page.webView.loadUrl("https://other.example/");
        assertEquals("ORIGIN_NOT_ALLOWED", code(page.call("core.initialize", null)));
    }

    @Test
    public void gestureGateLetsATapThroughForThreeSeconds() throws Exception {
        Page page = Page.start();
        JSONObject name = new JSONObject().put("name", "nothing");
        page.idleFor(3100); // the clock starts near 0 here; on a device it is long past the window
        assertEquals("USER_GESTURE_REQUIRED", code(page.call("permissions.request", name)));
        page.tap();
        // Within the window the gesture check passes, and the request fails later, on the disabled
        // capability.
        assertEquals("CAPABILITY_DISABLED", code(page.call("permissions.request", name)));
        // 3.1 seconds after the tap the three-second window has closed.
        page.idleFor(3100);
        assertEquals("USER_GESTURE_REQUIRED", code(page.call("permissions.request", name)));
    }

    @Test
    public void hangingRequestTimesOut() throws Exception {
        Page page = Page.start();
        page.tap();
        // A request with a 1000 ms timeout that never completes on its own.
        page.invoke(request(page, "slow", "permissions.request", 1000));
        assertEquals(null, page.reply("slow"));
        // Advancing the clock by exactly 1000 ms is enough to produce TIMEOUT.
        page.idleFor(1000);
        assertEquals("TIMEOUT", code(page.reply("slow")));
    }

    @Test
    public void repeatedIdConflictsAndCoreCancelEndsThePendingCall() throws Exception {
        Page page = Page.start();
        page.tap();
        page.invoke(request(page, "p1", "permissions.request", 60000));
        // A second request with the still-pending id p1 is refused; the first request stays
        // pending.
        page.invoke(request(page, "p1", "permissions.request", 60000));
        assertEquals("CONFLICT", code(page.reply("p1")));
        // core.cancel names the pending request by its id.
        JSONObject cancel = page.call("core.cancel", new JSONObject().put("requestId", "p1"));
        assertTrue(cancel.getJSONObject("data").getBoolean("cancelled"));
        List<String> replies = new ArrayList<>();
        // Collects the completion scripts for p1: the CONFLICT reply first, then the CANCELLED one
        // for the original request.
        for (String script : page.scripts()) {
            if (script.contains("__AppNativeComplete(\"p1\"")) replies.add(script);
        }
        assertEquals(2, replies.size());
        assertTrue(replies.get(1).contains("\"CANCELLED\""));
    }
}
