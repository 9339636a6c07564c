/*
 * Most tests start a Page and call the WebView's clients directly. In click, a true return means
 * the shell took over the navigation. Link modes are switched by writing into the activity's
 * loaded config JSON between calls. Deep-link routing and the offline cache are exercised as plain
 * objects. Cache tests write .mht copies with Properties sidecars holding url, session and
 * savedAt, so eviction and lookup run on chosen ages. Assertions read started intents, dialogs,
 * toasts, views, preferences and the last URL the WebView loaded.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.host.Page;

import com.spotyfa.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

import media.cache.OfflineCache;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the shell's jobs rest on: hosts, link modes, deep-link routes, load errors, the offline cache and the chrome. */
@RunWith(RobolectricTestRunner.class)
public class ShellRulesTest {
    static final String HOME = "https://musicapp.example";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * True means the shell handled the link itself (opened it elsewhere, asked, or blocked it);
     * false lets the WebView load it.
     */
    static boolean click(Page page, String url) {
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        return client.shouldOverrideUrlLoading(page.webView, Page.request(url, "GET"));
    }

    @Test
    public void hostsMatchCaseFreeAsPunycodeAndAllowlistEntriesCoverSubdomainsOnly() throws Exception {
        Page page = Page.start();
        // Host matching ignores case, and a host that merely ends with the home name, without a
        // dot before it, does not count.
        assertTrue(page.activity.isAllowedHost("MusicApp.Example"));
        assertFalse(page.activity.isAllowedHost("evilmusicapp.example"));
        // In system mode a *. allowlist entry keeps subdomains in the app whether spelled in
        // Unicode or punycode. badbücher.example shares the suffix without a dot boundary, so it
        // goes to another app.
        page.activity.externalLinksConfig.json.put("externalLinks",
                new JSONObject().put("mode", "system").put("allowlist", new JSONArray().put("*.Bücher.example")));
        assertFalse(click(page, "https://shop.bücher.example/a"));
        assertFalse(click(page, "https://shop.xn--bcher-kva.example/a"));
        assertTrue(click(page, "https://badbücher.example/a"));
        assertEquals(Uri.parse("https://badbücher.example/a"), shadowOf(page.activity).getNextStartedActivity().getData());
    }

    @Test
    public void externalLinkModesKeepOpenOrAskOnce() throws Exception {
        Page page = Page.start();
        // webview mode keeps the link in the app. An unknown mode is expected to ask, and a second
        // link while the dialog is up adds no second dialog.
        page.activity.externalLinksConfig.json.put("externalLinks", new JSONObject().put("mode", "webview"));
        assertFalse(click(page, "https://news.example/a"));
        page.activity.externalLinksConfig.json.put("externalLinks", new JSONObject().put("mode", "nonsense"));
        assertTrue(click(page, "https://news.example/b"));
        assertTrue(click(page, "https://news.example/c"));
        assertEquals(1, org.robolectric.shadows.ShadowDialog.getShownDialogs().size());
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button loads the first link, /b, in the WebView and clears isDialogShowing.
        page.idle();
        assertEquals("https://news.example/b", shadowOf(page.webView).getLastLoadedUrl());
        assertFalse(page.activity.isDialogShowing);
    }

    @Test
    public void deepLinkRulesFillTheirRouteAndBlockUnsafeLinks() throws Exception {
        JSONObject route = new JSONObject().put("scheme", "musicapp").put("host", "open").put("pathRegex", "^/item/(\\d+)$")
                .put("paramNames", new JSONArray().put("id"))
                .put("destination", new JSONObject().put("type", "webview").put("path", "/p/{id}").put("preserveQuery", false));
        DeepLinkPolicy policy = new DeepLinkPolicy(new JSONObject().put("enabled", true)
                .put("allowedHosts", new JSONArray().put("Musicapp.example")).put("httpsOnlyHosts", new JSONArray().put("musicapp.example"))
                .put("allowedSchemes", new JSONArray().put("musicapp")).put("routes", new JSONArray().put(route)));
        DeepLinkMatch item = policy.resolve(Uri.parse("musicapp://open/item/42/?x=1"), "ExternalAppLink");
        assertTrue(item.allowed);
        assertEquals("https://open/p/42", item.url);
        // A non-numeric id matches no route, javascript: is never allowed, and plain http to an
        // httpsOnly host is blocked.
        assertTrue(policy.resolve(Uri.parse("musicapp://open/item/abc"), "ExternalAppLink").blocked);
        assertTrue(policy.resolve(Uri.parse("javascript:alert(1)"), "ExternalAppLink").blocked);
        assertTrue(policy.resolve(Uri.parse("http://musicapp.example/a"), "ExternalAppLink").blocked);
        // A subdomain of an allowed host passes through unchanged, while an unknown host clicked
        // in the WebView targets the browser.
        assertEquals("https://a.musicapp.example/x", policy.resolve(Uri.parse("https://a.musicapp.example/x"), "ExternalAppLink").url);
        assertEquals("browser", policy.resolve(Uri.parse("https://other.example/"), "WebViewClick").target);
    }

    @Test
    public void theSameDeepLinkTwiceWithinItsWindowOpensOnce() {
        Page page = Page.start(Page.view(HOME + "/album/7"));
        page.webView.loadUrl("about:blank");
        // The same link again within the duplicate window loads nothing, so about:blank stays.
        // Moving lastOpenedAt back a full window makes the next one count as new.
        page.controller.newIntent(Page.view(HOME + "/album/7"));
        assertEquals("about:blank", shadowOf(page.webView).getLastLoadedUrl());
        page.activity.deepLinkRouter.lastOpenedAt -= page.activity.deepLinkRouter.duplicateWindowMs;
        page.controller.newIntent(Page.view(HOME + "/album/7"));
        assertEquals(HOME + "/album/7", shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void loadErrorsShowTheirOwnText() {
        Page page = Page.start();
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // A 404 for a non-home URL leaves the panel hidden, while a 404 for the home URL shows
        // home_unavailable.
        client.onReceivedHttpError(page.webView, Page.request(HOME + "/album/1", "GET"), new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        assertEquals(View.GONE, page.activity.errorPanel.getVisibility());
        client.onReceivedHttpError(page.webView, Page.request(HOME + "/", "GET"), new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        assertEquals(page.activity.getString(R.string.home_unavailable), page.activity.errorText.getText().toString());
        // A 503 shows server_error, and a connect error shows load_error or offline_error
        // depending on connectivity.
        client.onReceivedHttpError(page.webView, Page.request(HOME + "/album/1", "GET"), new WebResourceResponse("text/html", "UTF-8", 503, "Busy", null, null));
        assertEquals(page.activity.getString(R.string.server_error), page.activity.errorText.getText().toString());
        client.onReceivedError(page.webView, Page.request(HOME + "/album/1", "POST"), error(WebViewClient.ERROR_CONNECT));
        assertEquals(page.activity.getString(page.activity.isOnline() ? R.string.load_error : R.string.offline_error), page.activity.errorText.getText().toString());
        boolean[] cancelled = new boolean[1];
        // An SSL error must be cancelled, never proceeded, and shows ssl_error; a null SslError is
        // passed.
        client.onReceivedSslError(page.webView, new SslErrorHandler() { @Override public void cancel() { cancelled[0] = true; } }, null);
        assertTrue(cancelled[0]);
        assertEquals(page.activity.getString(R.string.ssl_error), page.activity.errorText.getText().toString());
    }

    /**
     * A minimal WebResourceError carrying only the given code and a fixed description.
     */
    static WebResourceError error(int code) {
        return new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return "failed"; }
        };
    }

    @Test
    public void offlineCacheKeysKeepOnlySafePagesAndCookieSignaturesIgnoreAnalytics() {
        // Canonical keys lower-case the host, drop the default port 443 and the fragment, and keep
        // a page query. http, login paths, a q search, dot segments and the asset host all give
        // null.
        assertEquals("https://musicapp.example/a?page=2", OfflineCache.canonicalCacheUrl("https://MusicApp.example:443/a?page=2#top"));
        assertNull(OfflineCache.canonicalCacheUrl("http://musicapp.example/a"));
        assertNull(OfflineCache.canonicalCacheUrl("https://musicapp.example/account/login.php"));
        assertNull(OfflineCache.canonicalCacheUrl("https://musicapp.example/a?q=rock"));
        assertNull(OfflineCache.canonicalCacheUrl("https://musicapp.example/a/../b"));
        assertNull(OfflineCache.canonicalCacheUrl("https://appassets.androidplatform.net/assets/x.html"));
        // Signatures ignore cookie order and spacing and drop _ga and _gid, yet still differ when
        // a kept value changes.
        assertEquals(OfflineCache.cookieSignature("b=2; a=1"), OfflineCache.cookieSignature("_ga=GA1.1; a=1;b=2; _gid=x"));
        assertFalse(OfflineCache.cookieSignature("a=1").equals(OfflineCache.cookieSignature("a=2")));
    }

    @Test
    public void offlineCacheEvictsOldEntriesAndKeepsTheNewestTwenty() throws Exception {
        // The folder takes the cache's own directory name so the cache reads the test entries.
        File dir = tmp.newFolder("offline_pages_v1");
        OfflineCache cache = new OfflineCache(dir);
        long now = System.currentTimeMillis();
        String session = OfflineCache.cookieSignature(null);
        // One entry 31 days old plus 21 recent ones, i=0 the oldest. Age eviction removes the old
        // one, leaving 21, and the cap of 20 drops p0, so p20 survives.
        save(dir, 99, HOME + "/old", session, now - 31L * 24 * 60 * 60 * 1000);
        for (int i = 0; i < 21; i++) save(dir, i, HOME + "/p" + i, session, now - 1000L * (21 - i));
        cache.evictStaleEntries();
        assertEquals(20, cache.loadEntries().size());
        assertFalse(file(dir, 99).exists());
        assertFalse(file(dir, 0).exists());
        assertTrue(file(dir, 20).exists());
        // Lookup ignores the #x fragment, but a different cookie signature finds nothing.
        assertEquals(file(dir, 20), cache.findEntry(HOME + "/p20#x", null));
        assertNull(cache.findEntry(HOME + "/p20", "sid=other"));
    }

    /**
     * Entry names are UUID-shaped, with n in the last 12 digits; n=20 gives
     * 00000000-0000-0000-0000-000000000020.mht.
     */
    static File file(File dir, int n) {
        return new File(dir, String.format("00000000-0000-0000-0000-%012d.mht", n));
    }

    /**
     * Writes a copy and a .meta Properties file beside it, the pair the cache reads back.
     */
    static void save(File dir, int n, String url, String session, long savedAt) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file(dir, n))) {
            out.write("<html>copy</html>".getBytes());
        }
        Properties meta = new Properties();
        meta.setProperty("url", url);
        meta.setProperty("session", session);
        meta.setProperty("savedAt", Long.toString(savedAt));
        try (FileOutputStream out = new FileOutputStream(new File(file(dir, n).getPath() + ".meta"))) {
            meta.store(out, null);
        }
    }

    @Test
    public void pagePermissionsGoOnlyToAllowedHttpsPagesForGrantedDevices() {
        Page page = Page.start();
        // The app holds CAMERA but not RECORD_AUDIO, so the home page asking for video and audio
        // gets only video, one entry.
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(page.activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        String[][] answer = new String[2][];
        WebChromeClient chrome = shadowOf(page.webView).getWebChromeClient();
        chrome.onPermissionRequest(permission(HOME + "/", answer, PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        page.idle();
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, answer[0][0]);
        assertEquals(1, answer[0].length);
        answer[0] = null;
        // A page from another origin is denied outright: grant is never called and deny is.
        chrome.onPermissionRequest(permission("https://other.example/", answer, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        page.idle();
        assertNull(answer[0]);
        assertTrue(answer[1] != null);
    }

    /**
     * Records granted resources in answer[0], and marks a denial with an empty array in answer[1].
     */
    static PermissionRequest permission(String origin, String[][] answer, String... resources) {
        return new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(origin); }
            @Override public String[] getResources() { return resources; }
            @Override public void grant(String[] granted) { answer[0] = granted; }
            @Override public void deny() { answer[1] = new String[0]; }
        };
    }

    @Test
    public void fullscreenVideoFillsItsContainerAndPopupsOpenInTheMainWebView() {
        Page page = Page.start();
        WebChromeClient chrome = shadowOf(page.webView).getWebChromeClient();
        View video = new View(page.activity);
        boolean[] hidden = new boolean[1];
        // The custom view is added into the fullscreen container, which shows. Hiding it must call
        // the callback and hide the container.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        View container = page.activity.findViewById(R.id.app_native_html_fullscreen);
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(container, video.getParent());
        chrome.onHideCustomView();
        assertTrue(hidden[0]);
        assertEquals(View.GONE, container.getVisibility());

        // The popup is returned through a WebViewTransport in the message. Its first navigation is
        // expected to load in the main WebView and then destroy the popup.
        WebView.WebViewTransport transport = page.webView.new WebViewTransport();
        Message created = Message.obtain(new android.os.Handler(android.os.Looper.getMainLooper()), 1, transport);
        assertTrue(chrome.onCreateWindow(page.webView, false, true, created));
        WebView popup = transport.getWebView();
        assertTrue(shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, Page.request(HOME + "/lyrics/9", "GET")));
        page.idle();
        assertEquals(HOME + "/lyrics/9", shadowOf(page.webView).getLastLoadedUrl());
        assertTrue(shadowOf(popup).wasDestroyCalled());
    }

    @Test
    public void backTellsThePageThenGoesBackAndClosesWithNoHistoryLeft() throws Exception {
        Page page = Page.start();
        // With history, back posts one backButton event to the page and goes back once. Without
        // history it finishes the activity.
        shadowOf(page.webView).setCanGoBack(true);
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        page.idle();
        assertEquals(1, shadowOf(page.webView).getGoBackInvocations());
        assertEquals(1, page.events("backButton").size());
        shadowOf(page.webView).setCanGoBack(false);
        page.activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void aHomePageThatStaysEmptyEndsInTheBlankPanelAfterSixLooks() {
        Page page = Page.start();
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        client.onPageStarted(page.webView, HOME, null);
        client.onPageFinished(page.webView, HOME);
        // Each look waits 600 ms and answers empty. The panel stays hidden through five looks and
        // after the sixth shows blank_content.
        for (int look = 1; look <= 6; look++) {
            assertEquals(View.GONE, page.activity.errorPanel.getVisibility());
            page.idleFor(600);
            page.callbackFor("document.body").onReceiveValue("\"empty\"");
        }
        assertEquals(View.VISIBLE, page.activity.errorPanel.getVisibility());
        assertEquals(page.activity.getString(R.string.blank_content), page.activity.errorText.getText().toString());
    }

    @Test
    public void anIncomingPlainHttpLinkToTheHttpsOnlyHomeOpensHome() {
        // The http link to the https-only home is expected to open HOME itself, not the link's
        // path, with no error panel.
        Page page = Page.start(Page.view("http://musicapp.example/album/7"));
        assertEquals(HOME, shadowOf(page.webView).getLastLoadedUrl());
        assertEquals(View.GONE, page.activity.errorPanel.getVisibility());
    }

    @Test
    public void inASavedCopyOnlySavedPagesOpenAndOtherLinksShowAToast() throws Exception {
        // Seeds one saved copy in the no-backup cache folder before starting offline, so the shell
        // finds it at launch.
        File dir = new File(org.robolectric.RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "offline_pages_v1");
        dir.mkdirs();
        save(dir, 1, HOME + "/album/1", OfflineCache.cookieSignature(null), System.currentTimeMillis() - 1000);
        ShellJobsTest.online(false);
        Page page = Page.start();
        assertTrue(click(page, HOME + "/album/1"));
        OfflinePageController offline = page.activity.webViewController;
        assertEquals(View.VISIBLE, offline.container.getVisibility());
        WebViewClient copyClient = shadowOf(offline.offlineView).getWebViewClient();
        // Inside the copy, a foreign link shows offline_action_unavailable, and an unsaved
        // home-host page shows offline_page_not_saved. Neither moves the main WebView or replaces
        // the shown copy.
        assertTrue(copyClient.shouldOverrideUrlLoading(offline.offlineView, Page.request("https://other.example/x", "GET")));
        assertEquals(page.activity.getString(R.string.offline_action_unavailable), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        page.webView.loadUrl("about:blank");
        assertTrue(copyClient.shouldOverrideUrlLoading(offline.offlineView, Page.request(HOME + "/album/2", "GET")));
        assertEquals(page.activity.getString(R.string.offline_page_not_saved), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals("about:blank", shadowOf(page.webView).getLastLoadedUrl());
        assertEquals(file(dir, 1).getPath(), Uri.parse(shadowOf(offline.offlineView).getLastLoadedUrl()).getPath());
    }

    @Test
    public void aPromptAnswersWithTheTypedTextAndCancelAnswersNothing() {
        Page page = Page.start();
        WebChromeClient chrome = shadowOf(page.webView).getWebChromeClient();
        android.webkit.JsPromptResult typed = new android.webkit.JsPromptResult(r -> { });
        // The prompt's text field is android.R.id.edit. Positive returns true with the typed text,
        // while cancelling returns false and a null string.
        assertTrue(chrome.onJsPrompt(page.webView, HOME, "Playlist name?", "Mix", typed));
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(android.R.id.edit)).setText("Road trip");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        page.idle();
        assertTrue(typed.getResult());
        assertEquals("Road trip", typed.getStringResult());

        android.webkit.JsPromptResult cancelled = new android.webkit.JsPromptResult(r -> { });
        chrome.onJsPrompt(page.webView, HOME, "Playlist name?", "Mix", cancelled);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).cancel();
        page.idle();
        assertFalse(cancelled.getResult());
        assertNull(cancelled.getStringResult());
    }

    @Test
    public void theCacheMigrationRecordsItsBundleOnlyWhenThePageReportsOk() {
        Page page = Page.start();
        android.content.SharedPreferences done = page.activity.getSharedPreferences("appbuilder_first_party_cache_migration", 0);
        // Marks a migration of bundle 3 as pending. A report with ok=0 keeps the recorded 1 and
        // still loads HOME, while ok=1 records 3 and clears the pending flag.
        page.activity.isMigrationPending = true;
        page.activity.migrationBundleVersion = 3;
        page.webView.loadUrl("about:blank");
        assertTrue(click(page, HOME + "/__appbuilder_bundle_migration?ok=0"));
        assertEquals(1, done.getInt("bundleVersion", 0));
        assertEquals(HOME, shadowOf(page.webView).getLastLoadedUrl());
        page.activity.isMigrationPending = true;
        assertTrue(click(page, HOME + "/__appbuilder_bundle_migration?ok=1"));
        assertEquals(3, done.getInt("bundleVersion", 0));
        assertFalse(page.activity.isMigrationPending);
    }
}
