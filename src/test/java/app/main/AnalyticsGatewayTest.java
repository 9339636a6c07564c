/*
 * Drives the analytics bridge methods through Page.call against a GatewayStandIn that is started
 * before each test and closed after it, then inspects the events the gateway received. Tests idle
 * the page until an expected event arrives. Before exact counts, they push an empty task through
 * the analytics executor so that work queued earlier has finished. Helpers unwrap an ok reply to
 * its data and an error reply to its code, and sent() extracts one property from each received
 * event with a given name.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewClient;

import app.host.Page;
import gateway.GatewayStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Analytics from the page and the app (page views, sessions), sent from the outbox to the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsGatewayTest {
    /**
     * A fresh gateway for each test, so events from one test never reach another test's
     * assertions.
     */
    private GatewayStandIn gateway;

    @Before
    public void startGateway() throws Exception {
        gateway = GatewayStandIn.start();
    }

    @After
    public void stopGateway() {
        gateway.close();
    }

    /**
     * Fails, with the whole reply as the message, when ok is false; otherwise returns the data
     * object.
     */
    private static JSONObject ok(JSONObject reply) throws Exception {
        assertTrue(String.valueOf(reply), reply.getBoolean("ok"));
        return reply.getJSONObject("data");
    }

    /**
     * The reverse of ok(): fails when ok is true and returns the error code otherwise.
     */
    private static String error(JSONObject reply) throws Exception {
        assertFalse(String.valueOf(reply), reply.getBoolean("ok"));
        return reply.getJSONObject("error").getString("code");
    }

    /**
     * PropertiesJson holds the properties as a JSON string, so it is parsed a second time;
     * optString gives empty text when the property is missing, and results keep the order of the
     * gateway's list.
     */
    private List<String> sent(String name, String property) throws Exception {
        List<String> out = new ArrayList<>();
        for (JSONObject event : gateway.events) {
            if (name.equals(event.getString("EventName"))) out.add(new JSONObject(event.getString("PropertiesJson")).optString(property));
        }
        return out;
    }

    @Test
    public void trackedEventIsSentToTheGateway() throws Exception {
        Page page = Page.start();
        // Consent has to be granted first; without it track is refused, as the consent test shows.
        ok(page.call("analytics.setConsent", new JSONObject().put("granted", true)));
        JSONObject queued = ok(page.call("analytics.track",
                new JSONObject().put("eventName", "Song.Play").put("properties", new JSONObject().put("songId", 7))));
        assertTrue(queued.getBoolean("queued"));
        // Song.Play was tracked but song.play is awaited, so the name is expected to reach the
        // gateway in lower case.
        assertTrue(page.idleUntil(() -> gateway.events.stream().anyMatch(e -> "song.play".equals(e.optString("EventName")))));
        JSONObject event = gateway.events.stream().filter(e -> "song.play".equals(e.optString("EventName"))).findFirst().get();
        // The eventId returned when the event was queued is the one the gateway receives, which
        // ties the outbox entry to its delivery.
        assertEquals(queued.getString("eventId"), event.getString("EventId"));
        assertEquals("{\"songId\":7}", event.getString("PropertiesJson"));
        assertEquals("Analytics", event.getString("ConsentState"));
        assertEquals(26, event.getInt("AppVersionCode"));
        // No identify call was made, so the event carries no customer reference.
        assertFalse(event.has("CustomerReference"));
        // After delivery the outbox is expected to empty.
        assertTrue(page.idleUntil(() -> page.activity.analytics.loadOutbox().length() == 0));
    }

    @Test
    public void pageViewIsSentOncePerChangeOfPage() throws Exception {
        Page page = Page.start();
        ok(page.call("analytics.setConsent", new JSONObject().put("granted", true)));
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // Six loads give three page views: the trailing-slash /a repeats /a, the http load and the
        // other-host load are ignored, and the final /a counts again because it follows /b.
        for (String url : new String[]{"https://musicapp.example/a", "https://musicapp.example/a/", "https://musicapp.example/b",
                "http://musicapp.example/c", "https://elsewhere.example/d", "https://musicapp.example/a"}) {
            client.onPageFinished(page.webView, url);
            // Idling after each load makes the loads be handled one at a time, in order.
            page.idle();
        }
        assertTrue(page.idleUntil(() -> {
            // sent() throws checked JSON exceptions that the lambda cannot pass on, so an
            // exception counts as not yet.
            try {
                return sent("page_view", "path").size() == 3;
            } catch (Exception e) {
                return false;
            }
        }));
        ((ExecutorService) page.activity.analytics.executor).submit(() -> { }).get();
        assertEquals(List.of("/a", "/b", "/a"), sent("page_view", "path"));
    }

    @Test
    public void sessionClosesOnPauseWithItsLengthAndOpensOnResume() throws Exception {
        Page page = Page.start();
        ok(page.call("analytics.setConsent", new JSONObject().put("granted", true)));
        // 90.5 seconds of looper time pass, and the reported duration is 90, so the half second is
        // dropped.
        page.idleFor(90_500);
        page.controller.pause();
        assertTrue(page.idleUntil(() -> gateway.events.stream().anyMatch(e -> "session.close".equals(e.optString("EventName")))));
        page.controller.resume();
        assertTrue(page.idleUntil(() -> gateway.events.stream().anyMatch(e -> "session.open".equals(e.optString("EventName")))));
        assertEquals(List.of("90"), sent("session.close", "durationSeconds"));
        String closed = sent("session.close", "sessionId").get(0);
        String opened = sent("session.open", "sessionId").get(0);
        // Each session gets its own non-empty id, so the closed and the reopened sessions differ.
        assertFalse(closed.isEmpty() || opened.isEmpty() || closed.equals(opened));
    }

    @Test
    public void consentGatesTrackingIdentityNeedsMarketingAndWithdrawalClearsTheOutbox() throws Exception {
        Page page = Page.start();
        JSONObject event = new JSONObject().put("eventName", "song.play");
        // Without consent the track call is refused; the bad event name on the next line still
        // gets INVALID_EVENT_NAME, so the name is checked even before consent.
        assertEquals("ANALYTICS_CONSENT_REQUIRED", error(page.call("analytics.track", event)));
        assertEquals("INVALID_EVENT_NAME", error(page.call("analytics.track", new JSONObject().put("eventName", "-bad"))));

        // Level ads is accepted, but identify is still refused because it needs marketing consent.
        ok(page.call("analytics.setConsent", new JSONObject().put("granted", true).put("level", "ads")));
        assertEquals("MARKETING_CONSENT_REQUIRED", error(page.call("analytics.identify", new JSONObject().put("customerReference", "c-1"))));
        assertEquals("Marketing", ok(page.call("analytics.setConsent", new JSONObject().put("granted", true).put("level", "marketing"))).getString("level"));
        // A reference containing CR and LF is refused.
        assertEquals("INVALID_CUSTOMER_REFERENCE", error(page.call("analytics.identify", new JSONObject().put("customerReference", "a\r\nb"))));
        // The spaces around the reference are trimmed: the gateway later sees plain c-1.
        assertTrue(ok(page.call("analytics.identify", new JSONObject().put("customerReference", " c-1 "))).getBoolean("identified"));
        ok(page.call("analytics.track", event));
        assertTrue(page.idleUntil(() -> gateway.events.stream().anyMatch(e -> "c-1".equals(e.optString("CustomerReference")))));

        ((ExecutorService) page.activity.analytics.executor).submit(() -> { }).get();
        gateway.close(); // unreachable: the next event stays in the outbox
        ok(page.call("analytics.track", event));
        ((ExecutorService) page.activity.analytics.executor).submit(() -> { }).get();
        // The failed send leaves exactly one event queued.
        assertEquals(1, ok(page.call("analytics.getState", null)).getInt("queued"));
        // Withdrawing consent clears both the identity and the queued event.
        ok(page.call("analytics.setConsent", new JSONObject().put("granted", false)));
        JSONObject state = ok(page.call("analytics.getState", null));
        assertFalse(state.getBoolean("consent"));
        assertFalse(state.getBoolean("identified"));
        assertEquals(0, state.getInt("queued"));
    }
}
