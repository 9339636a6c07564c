/*
 * Drives the bridge through a WebView shadow that offers web messages and no JavaScript interface.
 * The WebMessageHost shadow posts a body on the appNativeBridge channel with an origin and a
 * main-frame flag. The page is then idled so the native side can answer. The first reply recorded
 * by that channel's listener is parsed as the JSON envelope. Each test starts its own page.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.host.Page;
import app.host.WebMessageHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/** The bridge on a WebView with WEB_MESSAGE_LISTENER: the page talks over the appNativeBridge web-message channel. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebMessageHost.class, instrumentedPackages = "org.chromium.support_lib_glue")
public class BridgeWebMessageTest {
    private static final String ORIGIN = "https://musicapp.example";

    @Test
    public void pageCallsOverTheChannelAndGetsTheEnvelope() throws Exception {
        Page page = Page.start();
        WebMessageHost host = Shadow.extract(page.webView);
        // No object is registered under __AppNativeJava, so the web-message channel is the page's
        // only route to native code here.
        assertNull(shadowOf(page.webView).getJavascriptInterface("__AppNativeJava"));
        String request = "{\"protocol\":1,\"id\":\"w1\",\"traceId\":\"tr\",\"method\":\"core.initialize\"}";
        // The arguments are channel name, origin, whether the sender is the main frame, and the
        // message body. True means the message was accepted and handed to the listener.
        assertTrue(host.post("appNativeBridge", ORIGIN, true, request));
        // The answer is posted back asynchronously, so without idling the listener's replies list
        // would still be empty.
        page.idle();
        // The envelope echoes the request's id as requestId and keeps its traceId, so the page can
        // match the answer to its call.
        JSONObject envelope = new JSONObject(host.listeners.get("appNativeBridge").replies.get(0));
        assertEquals("w1", envelope.getString("requestId"));
        assertEquals("tr", envelope.getString("traceId"));
        assertEquals("android", envelope.getJSONObject("result").getJSONObject("data").getString("platform"));
    }

    @Test
    public void subFramesAreRefusedAndForeignOriginsNeverReachNative() throws Exception {
        Page page = Page.start();
        WebMessageHost host = Shadow.extract(page.webView);
        // An origin other than ORIGIN is turned away by post itself, which returns false.
        assertFalse(host.post("appNativeBridge", "https://other.example", true, "{}"));
        // The allowed origin coming from a sub-frame (main-frame flag false) is accepted at the
        // channel but answered with an error instead of a result.
        assertTrue(host.post("appNativeBridge", ORIGIN, false, "{\"id\":\"f1\",\"method\":\"core.initialize\"}"));
        page.idle();
        JSONObject reply = new JSONObject(host.listeners.get("appNativeBridge").replies.get(0));
        assertEquals("ORIGIN_NOT_ALLOWED", reply.getJSONObject("error").getString("code"));
    }
}
