package app.host;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Host part, not app code: Robolectric has no WebView APK, so androidx.webkit finds no support-library glue and
 * reports WEB_MESSAGE_LISTENER as unsupported. With this WebView shadow the glue (org.chromium.support_lib_glue,
 * here) is found: it offers WEB_MESSAGE_LISTENER only, keeps the listeners a WebView registers with their origin
 * rules, lets a test post a page message to one (as window[name].postMessage(text) does) and keeps the replies.
 * Tests using it run in their own sandbox (androidx.webkit caches the features once a sandbox).
 */
@Implements(WebView.class)
public class WebMessageHost extends RecordingWebView {
    public static final class Listener {
        final List<String> rules;
        final InvocationHandler handler;
        public final List<String> replies = new ArrayList<>();

        Listener(List<String> rules, InvocationHandler handler) {
            this.rules = rules;
            this.handler = handler;
        }
    }

    public final Map<String, Listener> listeners = new HashMap<>();
    private final Map<String, ValueCallback<String>> callbacks = new HashMap<>();
    private WebView view;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        if (callback != null) callbacks.put(script, callback);
        super.evaluateJavascript(script, callback);
    }

    /** The page's answer (JSON-encoded, as WebView gives it) to the scripts containing part that await one. */
    public void answer(String part, String value) {
        for (String script : new ArrayList<>(callbacks.keySet())) {
            if (script.contains(part)) callbacks.remove(script).onReceiveValue(value);
        }
    }

    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return WebMessageHost.class.getClassLoader();
    }

    /** The glue's provider factory (SupportLibReflectionUtil.createWebViewProviderFactory). */
    public static InvocationHandler factory() {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures": return new String[] {"WEB_MESSAGE_LISTENER"};
                case "createWebView": return provider((WebView) args[0]);
                default: return null;
            }
        };
    }

    private static InvocationHandler provider(WebView webView) {
        WebMessageHost host = Shadow.extract(webView);
        host.view = webView;
        return (proxy, method, args) -> {
            if ("addWebMessageListener".equals(method.getName())) {
                host.listeners.put((String) args[0], new Listener(List.of((String[]) args[1]), (InvocationHandler) args[2]));
            } else if ("removeWebMessageListener".equals(method.getName())) {
                host.listeners.remove((String) args[0]);
            }
            return null;
        };
    }

    /**
     * The page at origin posts text to the listener name; false (nothing delivered) when no listener of that
     * name allows the origin, as the WebView injects the object only into matching frames.
     */
    public boolean post(String name, String origin, boolean mainFrame, String text) {
        Listener listener = listeners.get(name);
        if (listener == null || !(listener.rules.contains(origin) || listener.rules.contains("*"))) return false;
        InvocationHandler message = (proxy, method, args) -> {
            switch (method.getName()) {
                case "getData": return text;
                case "getPorts": return new InvocationHandler[0];
                default: return new String[0];
            }
        };
        Object[] peer = new Object[1];
        InvocationHandler reply = (proxy, method, args) -> {
            switch (method.getName()) {
                case "getOrCreatePeer":
                    if (peer[0] == null) peer[0] = ((Callable<?>) args[0]).call();
                    return peer[0];
                case "postMessage":
                    listener.replies.add((String) args[0]);
                    return null;
                default: return new String[0];
            }
        };
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class, listener.handler)
                .onPostMessage(view, message, Uri.parse(origin), mainFrame, reply);
        return true;
    }
}
