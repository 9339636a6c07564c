/*
 * onReceiveValue picks its branch by whether holder is set. The load-probe branch acts only while
 * its generation still matches the activity's current navigation id.
 */
package app.main;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.spotyfa.app.R;

/**
 * Two kinds of script answers. The first constructor takes the page-content probe of a load that
 * timed out; the second (holder set) takes the start of a server-ordered web-cache purge and
 * polls its outcome through WebCacheClearCallback.
 */
public final class ScriptResultCallback implements ValueCallback<String> {
    public final MainActivity activity;
    public final int generation;
    public final WebCacheSync holder;
    public final WebView webView;
    public final AppUpdatePayload bridge;
    public final ArgumentDispatchRunnable listener;
    public final String objectName;

    public ScriptResultCallback(MainActivity activity, int generation) {
        this.activity = activity;
        this.generation = generation;
        this.holder = null;
        this.webView = null;
        this.bridge = null;
        this.listener = null;
        this.objectName = null;
    }

    public ScriptResultCallback(WebCacheSync holder, WebView webView, AppUpdatePayload bridge, ArgumentDispatchRunnable listener, String objectName) {
        this.activity = null;
        this.generation = 0;
        this.holder = holder;
        this.webView = webView;
        this.bridge = bridge;
        this.listener = listener;
        this.objectName = objectName;
    }

    public final void onCachePurgeValue(Object obj) {
        String it = (String) obj;
        WebCacheSync holder = this.holder;
        // An enabled holder ends the chain here. Otherwise the page object named by objectName is
        // read, and a WebCacheClearCallback carrying the same holder, listener and request handles
        // the value.
        if (holder.enabled) {
            return;
        }
        String stringBuilder = "window." + objectName;
        WebView webView = this.webView;
        ArgumentDispatchRunnable onApplied = this.listener;
        AppUpdatePayload purgeRequest = this.bridge;
        webView.evaluateJavascript(stringBuilder, new WebCacheClearCallback(0, webView, onApplied, purgeRequest, holder, objectName));
    }

    @Override
    public final void onReceiveValue(String value) {
        if (holder != null) {
            onCachePurgeValue(value);
            return;
        }
        // A stale generation, a blocked navigation or a finishing activity means a newer load or
        // shutdown owns the page, so the late answer is ignored.
        if (generation != activity.navigationId || activity.isNavigationBlocked
                || activity.isFinishing()) {
            return;
        }
        // evaluateJavascript returns results JSON-encoded, so a script string ok arrives wrapped
        // in quotes. That value counts as a finished load.
        if ("\"ok\"".equals(value)) {
            activity.onPageFinished(activity.webView);
            return;
        }
        String url = activity.webView.getUrl();
        // When offline on a URL the controller handles, an offline fallback is tried first. The
        // timeout error is shown only if that fallback does not take over.
        if (!activity.isOnline() && activity.webViewController.isHandledUrl(url)) {
            if (activity.tryOfflineFallback(url)) return;
        }
        activity.showLoadError(activity.getString(R.string.load_timeout));
    }
}
