package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;

import app.host.Page;
import app.host.RecordingWebView;
import gateway.GatewayStandIn;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/**
 * A licence reply that orders a web-cache purge (the stand-in itself always refuses, so the reply is
 * handed to the app's own parser as the licence task does), the page's purge script and its status poll,
 * the acknowledgement at the gateway stand-in and the reload.
 */
@RunWith(RobolectricTestRunner.class)
public class CachePurgeGatewayTest {
    /**
     * Records the licence checks and acknowledged cache versions it receives; it is replaced for
     * every test.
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

    private Page startAndSettle() throws Exception {
        Page page = Page.start();
        assertTrue(page.idleUntil(() -> gateway.licenseChecks.size() == 2));
        ((ExecutorService) page.activity.configSyncer.executor).submit(() -> { }).get();
        page.idle();
        assertEquals(View.VISIBLE, page.activity.errorPanel.getVisibility());
        return page;
    }

    /** The licence task's path for a 2xx reply with one item. */
    private static void licenceReply(Page page, String item) throws Exception {
        // Parsing and then saving is what a successful reply goes through. The idle lets the purge
        // script that saving leads to reach the WebView before the caller reads the scripts.
        LicenseManager licence = page.activity.configSyncer;
        licence.saveLicense(licence.parseLicenseStatus(new JSONObject(item)));
        page.idle();
    }

    /** The page answers the newest script that starts with prefix. */
    private static void answer(Page page, String prefix, String value) {
        // The RecordingWebView shadow stores each evaluated script and its result callback at the
        // same index, so index i pairs them.
        RecordingWebView web = (RecordingWebView) Shadow.extract(page.webView);
        // Scanning backwards answers the newest match. When the status poll has been evaluated
        // several times with the same marker prefix, only the latest poll gets the value.
        for (int i = web.scripts.size() - 1; i >= 0; i--) {
            if (web.scripts.get(i).startsWith(prefix)) {
                web.callbacks.get(i).onReceiveValue(value);
                page.idle();
                return;
            }
        }
        // A missing script fails the test instead of leaving the purge waiting forever.
        throw new AssertionError("no script " + prefix);
    }

    private static long applied(Page page) {
        // applied_version reads 0 until some purge version has been applied.
        return ((SharedPreferences) page.activity.pageTimer.prefs).getLong("applied_version", 0L);
    }

    @Test
    public void purgeOfAllCachesIsRunPolledAcknowledgedAndReloads() throws Exception {
        Page page = startAndSettle();
        // Taken before the purge so the final assertion counts only the reload the purge causes.
        int reloads = shadowOf(page.webView).getReloadInvocations();
        licenceReply(page, "{CacheVersion:5,CachePurgeScope:'ALL'}");
        // The newest evaluated script after saving is the purge script.
        String purge = page.scripts().get(page.scripts().size() - 1);
        // With scope ALL the script deletes every Cache Storage entry by name.
        assertTrue(purge, purge.startsWith("window.__appbuilderCache_") && purge.contains("caches.delete(n)"));
        // The marker is the text before the first '=', the global the script assigns. The status
        // poll script starts with the same text.
        String marker = purge.substring(0, purge.indexOf('='));

        // The start script reports "started". Polls then report "pending" until idling 100 ms lets
        // a further poll be evaluated, and that one is answered "ok".
        answer(page, "window.__appbuilderCache_", "\"started\"");
        answer(page, marker, "\"pending\"");
        page.idleFor(100);
        answer(page, marker, "\"ok\"");

        // Scope ALL also clears the WebView's own HTTP cache.
        assertTrue(shadowOf(page.webView).wasClearCacheCalled());
        assertEquals(5L, applied(page));
        assertTrue(page.idleUntil(() -> gateway.ackedCacheVersions.contains(5L)));
        assertEquals(reloads + 1, shadowOf(page.webView).getReloadInvocations());
    }

    @Test
    public void urlScopeListsItsUrlsOldVersionsAreSkippedAndNoneIsOnlyAcknowledged() throws Exception {
        Page page = startAndSettle();
        licenceReply(page, "{CacheVersion:6,CachePurgeScope:'URLS',CachePurgeUrls:['/app.js']}");
        String purge = page.scripts().get(page.scripts().size() - 1);
        // Scope URLS builds a wanted list from CachePurgeUrls and removes matching entries instead
        // of deleting whole caches.
        assertTrue(purge, purge.contains("const wanted=[") && purge.contains("app.js") && !purge.contains("caches.delete(n)"));
        answer(page, "window.__appbuilderCache_", "\"started\"");
        answer(page, purge.substring(0, purge.indexOf('=')), "\"ok\"");
        // Unlike ALL, a URLS purge leaves the WebView's own cache alone.
        assertFalse(shadowOf(page.webView).wasClearCacheCalled());
        assertEquals(6L, applied(page));
        assertTrue(page.idleUntil(() -> gateway.ackedCacheVersions.contains(6L)));

        int scripts = page.scripts().size();
        licenceReply(page, "{CacheVersion:6,CachePurgeScope:'ALL'}"); // already applied
        // Version 6 is already applied, so no new script is evaluated even though the scope
        // changes to ALL.
        assertEquals(scripts, page.scripts().size());

        licenceReply(page, "{CacheVersion:7,CachePurgeScope:'NONE'}"); // nothing to delete: recorded and acknowledged
        assertEquals(7L, applied(page));
        assertTrue(page.idleUntil(() -> gateway.ackedCacheVersions.contains(7L)));
        // Only the scripts added after the NONE reply are searched; none of them touches caches.
        assertFalse(page.scripts().subList(scripts, page.scripts().size()).stream().anyMatch(s -> s.contains("caches")));

        // The next licence check announces the applied version again before it asks.
        int acks = gateway.ackedCacheVersions.size();
        // Pause and resume trigger a licence check, and the gateway sees version 7 acknowledged
        // once more.
        page.controller.pause().resume();
        assertTrue(page.idleUntil(() -> gateway.ackedCacheVersions.size() == acks + 1));
        assertEquals(7L, (long) gateway.ackedCacheVersions.get(acks));
    }
}
