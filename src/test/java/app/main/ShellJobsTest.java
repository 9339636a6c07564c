/*
 * Runs the shell activity under Robolectric through the flows its user starts: start links, the
 * splash and load timeout, outgoing links, deep links, push taps, the packaged and updated web
 * bundle, offline copies, page dialogs and the file chooser. Each test builds a Page and drives
 * the WebView's clients by hand with the callbacks a real WebView would send. It answers the
 * shell's JavaScript checks through callbackFor, then reads views, started intents, dialogs and
 * shared preferences. online switches the emulated network and tells every registered network
 * callback, so the shell's connectivity listeners see the change.
 */
package app.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.host.Page;
import app.host.ShadowServiceWorkerController;

import bundle.BundleServerStandIn;

import com.spotyfa.app.R;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/** The shell's jobs, each run the way its user starts it. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    /**
     * The start page the tests expect; app routes, deep links and expected loads are built under
     * it.
     */
    static final String HOME = "https://musicapp.example";

    /**
     * A fresh folder for each test, used to lay out an update bundle on disk.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Sets the active network's capabilities to internet plus validated when online, or to none,
     * then calls onAvailable or onLost on each registered callback, so listeners hear the change
     * as a real network event.
     */
    static void online(boolean online) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            if (online) callback.onAvailable(cm.getActiveNetwork()); else callback.onLost(cm.getActiveNetwork());
        }
    }

    /**
     * Resolves a string resource through the activity, so expected texts match whatever the shell
     * put on screen.
     */
    static String text(Page page, int id) {
        return page.activity.getString(id);
    }

    @Test
    public void aStartLinkThatIsNotHttpsShowsTheInvalidHomePanel() {
        // A plain http start link is refused before anything loads: the error panel shows the
        // invalid_home text.
        Page page = Page.start(Page.view("http://radio.musicapp.example/live"));
        assertEquals(View.VISIBLE, page.activity.errorPanel.getVisibility());
        assertEquals(text(page, R.string.invalid_home), page.activity.errorText.getText().toString());
    }

    @Test
    public void theSplashStaysUntilTheStartPageHasContent() {
        Page page = Page.start();
        // Before the start page has content, the splash covers an invisible WebView.
        assertEquals(View.VISIBLE, page.activity.splashView.getVisibility());
        assertEquals(View.INVISIBLE, page.webView.getVisibility());
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        client.onPageStarted(page.webView, HOME, null);
        client.onPageFinished(page.webView, HOME);
        // Waits 600 ms for the content check to run, then answers its document.body evaluation
        // with "ok" (a JSON string, hence the inner quotes), which hides the splash and shows the
        // WebView.
        page.idleFor(600);
        page.callbackFor("document.body").onReceiveValue("\"ok\"");
        assertEquals(View.GONE, page.activity.splashView.getVisibility());
        assertEquals(View.VISIBLE, page.webView.getVisibility());
    }

    @Test
    public void aLoadThatTimesOutShowsItsPanelAndRetryLoadsHomeAgain() {
        Page page = Page.start();
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        client.onPageStarted(page.webView, HOME, null);
        // Advances 30 s after onPageStarted with no onPageFinished, so the load timeout elapses;
        // the body check then reports empty and the timeout panel is expected.
        page.idleFor(30000);
        page.callbackFor("document.body").onReceiveValue("\"empty\"");
        assertEquals(View.VISIBLE, page.activity.errorPanel.getVisibility());
        assertEquals(text(page, R.string.load_timeout), page.activity.errorText.getText().toString());

        // Loading about:blank first means the later URL check proves that retry loaded HOME
        // itself, not a leftover URL.
        page.webView.loadUrl("about:blank");
        page.activity.retryButton.performClick();
        assertEquals(View.GONE, page.activity.errorPanel.getVisibility());
        assertEquals(HOME, shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void linksGoToOtherAppsOrAskBeforeLeavingTheApp() {
        Page page = Page.start();
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // tel: and geo: links return true and are handed to another app through a started intent
        // carrying the same URI, while a path on the home host returns false and stays in the
        // WebView.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, Page.request("tel:+4912345", "GET")));
        assertEquals(Uri.parse("tel:+4912345"), shadowOf(page.activity).getNextStartedActivity().getData());
        assertTrue(client.shouldOverrideUrlLoading(page.webView, Page.request("geo:52.5,13.4?q=studio", "GET")));
        assertEquals(Uri.parse("geo:52.5,13.4?q=studio"), shadowOf(page.activity).getNextStartedActivity().getData());
        assertFalse(client.shouldOverrideUrlLoading(page.webView, Page.request(HOME + "/album/7", "GET")));

        // An https link to another host is held back behind a dialog; its negative button here
        // opens the link outside the app with ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(page.webView, Page.request("https://news.example/a", "GET")));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        page.idle();
        Intent opened = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://news.example/a"), opened.getData());
    }

    @Test
    public void deepLinksAtStartAndLaterOpenTheirPageAndReachThePage() throws Exception {
        // A deep link at launch is loaded with its query kept; a later one arrives through
        // newIntent, loads, and is reported to the page as the last deepLink event with its url.
        Page page = Page.start(Page.view(HOME + "/album/7?ref=share"));
        assertEquals(HOME + "/album/7?ref=share", shadowOf(page.webView).getLastLoadedUrl());

        page.controller.newIntent(Page.view(HOME + "/artist/3"));
        page.idle();
        assertEquals(HOME + "/artist/3", shadowOf(page.webView).getLastLoadedUrl());
        assertEquals(HOME + "/artist/3", page.events("deepLink").get(page.events("deepLink").size() - 1).getString("url"));
    }

    @Test
    public void aTappedPushNotificationTellsThePageAndOpensItsLink() throws Exception {
        Page page = Page.start();
        // The push action URL carries surrounding spaces; the test expects a notificationOpened
        // event with provider and messageId, and the URL loaded trimmed.
        Intent tap = Page.launcher().putExtra("inotify_from_push", true)
                .putExtra("appbuilder_push_provider", "inotify-device")
                .putExtra("appbuilder_push_message_id", "m-1")
                .putExtra("appbuilder_push_action_url", " https://musicapp.example/news/1 ");
        page.controller.newIntent(tap);
        page.idle();
        JSONObject opened = page.events("notificationOpened").get(0);
        assertEquals("inotify-device", opened.getString("provider"));
        assertEquals("m-1", opened.getString("messageId"));
        assertEquals(HOME + "/news/1", shadowOf(page.webView).getLastLoadedUrl());
    }

    /** The bundle's home page loads as the WebView reports it, up to its render check that finds #root mounted. */
    static void appPageShown(Page page) {
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // Loading through the WebView first makes its recorded URL match the page the client
        // callbacks then report.
        page.webView.loadUrl(HOME + "/");
        client.onPageStarted(page.webView, HOME + "/", null);
        client.onPageFinished(page.webView, HOME + "/");
        page.callbackFor("#root").onReceiveValue("true");
    }

    /**
     * Reads an intercepted response's whole body so tests can compare exact bytes against the
     * packaged assets.
     */
    static byte[] served(WebResourceResponse response) throws Exception {
        return OtaBundleUpdater.readAll(response.getData());
    }

    @Test
    public void thePackagedBundleMigratesOnceServesTheHomeHostAndItsWorkerAndAnUpdateIsDownloadedThenServed() throws Exception {
        // On first start the shell loads a migration page through loadDataWithBaseURL at a path
        // under the home host, records bundleVersion 1, then loads HOME.
        Page page = Page.firstStart();
        ShadowWebView.LoadDataWithBaseURL migration = shadowOf(page.webView).getLastLoadDataWithBaseURL();
        assertEquals(HOME + "/__appbuilder_bundle_migration", migration.baseUrl);
        assertTrue(migration.data.contains("'musicapp-pwa-'"));
        assertEquals(1, page.activity.getSharedPreferences("appbuilder_first_party_cache_migration", 0).getInt("bundleVersion", 0));
        assertEquals(HOME, shadowOf(page.webView).getLastLoadedUrl());

        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // An app route on the home host is answered with the packaged index.html, and the
        // asset-host URL with the packaged appnative.js. The service worker client answers
        // /index.html with the same index.
        byte[] index = OtaBundleUpdater.readAll(page.activity.getAssets().open("web-bundle/index.html"));
        assertArrayEquals(index, served(client.shouldInterceptRequest(page.webView, Page.request(HOME + "/spotyfa/library", "GET"))));
        assertArrayEquals(OtaBundleUpdater.readAll(page.activity.getAssets().open("appnative.js")),
                served(client.shouldInterceptRequest(page.webView, Page.request("https://appassets.androidplatform.net/assets/appnative.js", "GET"))));
        ServiceWorkerClient worker = ((ShadowServiceWorkerController.Controller) ServiceWorkerController.getInstance()).client;
        assertArrayEquals(index, served(worker.shouldInterceptRequest(Page.request(HOME + "/index.html", "GET"))));

        // Lays out a version 2 bundle: a manifest listing two files, an index with a root element,
        // and a script under assets/.
        File made = tmp.newFolder("bundle");
        write(new File(made, "manifest.json"), new JSONObject().put("bundleVersion", 2)
                .put("files", new JSONArray().put("index.html").put("assets/app.js")).toString());
        write(new File(made, "index.html"), "<div id=root></div>");
        write(new File(made, "assets/app.js"), "render()");
        OtaBundleUpdater updater = page.activity.webBundleManager.bundleManager;
        // The system property points the updater at the local manifest URL, and showing an app
        // page lets the update run. The wait ends only once readyVersion is 2 and the updater has
        // stopped. The finally block clears the property whether or not the wait succeeds.
        try (BundleServerStandIn server = new BundleServerStandIn(made)) {
            System.setProperty(OtaBundleUpdater.PROPERTY, server.manifestUrl());
            appPageShown(page);
            assertTrue(page.idleUntil(() -> updater.prefs.getInt("readyVersion", 0) == 2 && !updater.running.get()));
        } finally {
            System.clearProperty(OtaBundleUpdater.PROPERTY);
        }

        OtaBundleUpdater.otaActive = false; // the app's next process chooses its bundle anew
        // A new Page stands for the next launch: the ready version 2 becomes pendingVersion 2, and
        // its app.js is served instead of the packaged one.
        Page next = Page.start();
        assertEquals(2, updater.prefs.getInt("pendingVersion", 0));
        assertEquals("render()", new String(served(shadowOf(next.webView).getWebViewClient()
                .shouldInterceptRequest(next.webView, Page.request(HOME + "/assets/app.js", "GET")))));
        appPageShown(next);
        next.callbackFor("#root").onReceiveValue("true");
        // Once the updated page's #root check reports true, the pending version is cleared back to
        // 0.
        assertEquals(0, updater.prefs.getInt("pendingVersion", 0));
    }

    @Test
    public void aFinishedBundleRouteIsCheckedAsAnAppPageAndOtherPathsAreNot() {
        Page page = Page.start();
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        String route = HOME + "/spotyfa/library";
        // A finished page on a bundle route is checked with a #root evaluation and not the
        // readyState one, while a path outside the bundle's routes is not treated as an app page.
        page.webView.loadUrl(route);
        client.onPageStarted(page.webView, route, null);
        client.onPageFinished(page.webView, route);
        page.idleFor(1000);
        assertNotNull(page.callbackFor("#root"));
        assertNull(page.callbackFor("readyState"));
        assertFalse(page.activity.isAppPage(Uri.parse(HOME + "/musicapp/x")));
    }

    /**
     * Creates missing parent folders so nested names such as assets/app.js can be written; the
     * bytes use the platform charset.
     */
    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    @Test
    public void aFinishedPageIsSavedAndShownOfflineUnderItsBanner() {
        online(true);
        Page page = Page.start();
        String url = HOME + "/album/7";
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // While online the page is loaded normally. Intercepting its request lets the shell see
        // it, and answering readyState true after the page finishes lets the shell save a copy.
        assertFalse(client.shouldOverrideUrlLoading(page.webView, Page.request(url, "GET")));
        page.webView.loadUrl(url);
        client.shouldInterceptRequest(page.webView, Page.request(url, "GET"));
        client.onPageStarted(page.webView, url, null);
        client.onPageFinished(page.webView, url);
        page.idleFor(1000);
        page.callbackFor("readyState").onReceiveValue("true");
        page.idle();

        // Once offline, navigating to the saved URL is taken over. The offline container shows a
        // file: URL ending in .mht, and that file exists on disk.
        online(false);
        page.idle();
        page.webView.loadUrl("about:blank");
        assertTrue(client.shouldOverrideUrlLoading(page.webView, Page.request(url, "GET")));
        OfflinePageController offline = page.activity.webViewController;
        assertEquals(View.VISIBLE, offline.container.getVisibility());
        String shown = shadowOf(offline.offlineView).getLastLoadedUrl();
        assertTrue(shown, shown.startsWith("file:") && shown.endsWith(".mht"));
        assertTrue(new File(Uri.parse(shown).getPath()).isFile());

        // Back online, the main WebView reloads the original URL and the offline container is
        // hidden again.
        online(true);
        page.idle();
        assertEquals(url, shadowOf(page.webView).getLastLoadedUrl());
        assertEquals(View.GONE, offline.container.getVisibility());
    }

    @Test
    public void pageDialogsAndTheFileChooserAnswerThePage() throws Exception {
        Page page = Page.start();
        WebChromeClient chrome = shadowOf(page.webView).getWebChromeClient();
        boolean[] confirmed = new boolean[1];
        // A JsPromptResult serves as the JsResult so its callback can record the answer; the
        // positive button must confirm it.
        JsResult result = new JsPromptResult(r -> confirmed[0] = r.getResult());
        assertTrue(chrome.onJsConfirm(page.webView, HOME, "Delete the playlist?", result));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        page.idle();
        assertTrue(confirmed[0]);

        // The file chooser is expected to start ACTION_GET_CONTENT for a result; the content URI
        // returned with RESULT_OK must reach the page's callback as the first element.
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> files = uris -> chosen[0] = uris;
        assertTrue(chrome.onShowFileChooser(page.webView, files, new Chooser()));
        Intent asked = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        Uri picked = Uri.parse("content://media/picked/1");
        shadowOf(page.activity).receiveResult(asked, android.app.Activity.RESULT_OK, new Intent().setData(picked));
        assertNotNull(chosen[0]);
        assertEquals(picked, chosen[0][0]);
    }

    /** The chooser request a page's file input makes. */
    static final class Chooser extends WebChromeClient.FileChooserParams {
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        /**
         * Supplies a GET_CONTENT intent for images, the action the test then expects the shell to
         * have started.
         */
        @Override public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        }
    }
}
