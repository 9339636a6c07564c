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

    private Page(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(com.spotyfa.app.R.id.web_view);
        idle();
    }

    public static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
    }

    public static Page start() {
        return new Page(launcher());
    }

    public static Page start(Intent intent) {
        return new Page(intent);
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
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

    /** Sends a request through window.__AppNativeJava and returns its id. */
    public String send(String method, JSONObject payload) throws Exception {
        String id = "t" + (++nextId);
        JSONObject request = new JSONObject().put("protocol", 1).put("id", id).put("method", method)
                .put("payload", payload == null ? new JSONObject() : payload);
        ((NativeJsBridge) shadowOf(webView).getJavascriptInterface("__AppNativeJava")).invoke(request.toString());
        idle();
        return id;
    }

    /** Calls a method and returns its reply (null while none has come). */
    public JSONObject call(String method, JSONObject payload) throws Exception {
        return reply(send(method, payload));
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
