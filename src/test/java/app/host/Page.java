package app.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;

import app.main.MainActivity;
import app.main.NativeJsBridge;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/**
 * Test harness standing in for the web page: starts MainActivity as the launcher does, calls the bridge the way
 * appnative.js does (window.__AppNativeJava.invoke(json)) and reads the replies and events that the app sends
 * back into the page (window.__AppNativeComplete / window.__AppNativeEvent).
 */
public final class Page {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView webView;
    private int nextId;

    private Page(Intent intent, boolean firstStart) {
        if (!firstStart) {
            migrated();
        }
        AppProcess.start();
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(com.spotyfa.app.R.id.web_view);
        finishMigration(webView);
        idle();
        // The page has loaded: the app injects its SDK, with the bridge token, as at onPageFinished.
        if (activity.nativeController != null) activity.nativeController.injectSdk();
        idle();
    }

    /** Not the app's first start: the packaged bundle's one-time cache migration ran before. */
    private static void migrated() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        try (java.io.InputStream in = app.getAssets().open("web-bundle/manifest.json")) {
            int version = new JSONObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).getInt("bundleVersion");
            app.getSharedPreferences("appbuilder_first_party_cache_migration", 0).edit().putInt("bundleVersion", version).commit();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The first start shows the one-time cache-migration page, whose script ends by opening its result address
     * (?ok=1 once the old caches are gone). Robolectric runs no script, so the harness opens it as the page does.
     */
    public static void finishMigration(WebView webView) {
        org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL page = shadowOf(webView).getLastLoadDataWithBaseURL();
        if (page != null && page.baseUrl.endsWith("/__appbuilder_bundle_migration") && shadowOf(webView).getLastLoadedUrl() == null) {
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(page.baseUrl + "?ok=1", "GET"));
        }
    }

    public static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
    }

    /** A VIEW intent for MainActivity, as a link opened from another app delivers it. */
    public static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
    }

    /** A main-frame request as the WebView hands it to its client. */
    public static android.webkit.WebResourceRequest request(String url, String method) {
        android.net.Uri uri = android.net.Uri.parse(url);
        return new android.webkit.WebResourceRequest() {
            @Override public android.net.Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    /** The callback of the latest script evaluated into the page that contains this text (the engine answers through it). */
    public android.webkit.ValueCallback<String> callbackFor(String text) {
        RecordingWebView shadow = Shadow.extract(webView);
        for (int i = shadow.scripts.size() - 1; i >= 0; i--) {
            if (shadow.scripts.get(i).contains(text)) return shadow.callbacks.get(i);
        }
        return null;
    }

    public static Page start() {
        return new Page(launcher(), false);
    }

    public static Page start(Intent intent) {
        return new Page(intent, false);
    }

    /** The launcher start right after installation. */
    public static Page firstStart() {
        return new Page(launcher(), true);
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Lets the main looper and the app's worker threads (real threads) run until the condition holds;
     * false after about 10 s of real time.
     */
    public boolean idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    public List<String> scripts() {
        return ((RecordingWebView) Shadow.extract(webView)).scripts;
    }

    /** A tap on the page, as a user gesture. */
    public void tap() {
        long now = SystemClock.uptimeMillis();
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The bridge token of the SDK last injected into the top window (null before any). */
    public String token() {
        String token = null;
        for (String script : scripts()) {
            if (script.contains("window.__AppNativeSecureToken=")) token = script.split("window.__AppNativeSecureToken=\"")[1].split("\"")[0];
        }
        return token;
    }

    /** Sends a request through window.__AppNativeJava, with the SDK's bridge token, and returns its id. */
    public String send(String method, JSONObject payload) throws Exception {
        String id = "t" + (++nextId);
        JSONObject request = new JSONObject().put("protocol", 1).put("id", id).put("method", method)
                .put("payload", payload == null ? new JSONObject() : payload).put("bridgeAuth", token());
        ((NativeJsBridge) shadowOf(webView).getJavascriptInterface("__AppNativeJava")).invoke(request.toString());
        idle();
        return id;
    }

    /** Calls a method and returns its reply (null while none has come). */
    public JSONObject call(String method, JSONObject payload) throws Exception {
        return reply(send(method, payload));
    }

    /** Sends a raw request text through window.__AppNativeJava, as a page script may. */
    public void invoke(String raw) {
        ((NativeJsBridge) shadowOf(webView).getJavascriptInterface("__AppNativeJava")).invoke(raw);
        idle();
    }

    /** Waits up to 5 s for a reply that native code sends from a worker thread. */
    public JSONObject await(String id) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            JSONObject reply = reply(id);
            if (reply != null) return reply;
            Thread.sleep(10);
        }
        return null;
    }

    public JSONObject reply(String id) throws Exception {
        String prefix = "window.__AppNativeComplete(" + JSONObject.quote(id) + ",";
        for (String script : scripts()) {
            int at = script.indexOf(prefix);
            if (at >= 0) {
                String rest = script.substring(at + prefix.length());
                return new JSONObject(rest.substring(0, rest.lastIndexOf(");}}catch")));
            }
        }
        return null;
    }

    /** Payloads of the page events with that name, oldest first. */
    public List<JSONObject> events(String name) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        String prefix = "window.__AppNativeEvent(" + JSONObject.quote(name) + ",";
        for (String script : scripts()) {
            int at = script.indexOf(prefix);
            if (at >= 0) {
                String rest = script.substring(at + prefix.length());
                out.add(new JSONObject(rest.substring(0, rest.indexOf(");}"))));
            }
        }
        return out;
    }
}
