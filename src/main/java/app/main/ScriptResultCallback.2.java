package app.main;

import android.webkit.ValueCallback;
import android.webkit.WebView;

public final class ScriptResultCallback implements ValueCallback {
    public final WebCacheSync holder;
    public final WebView webView;
    public final FallbackTimestampedEvent bridge;
    public final DispatchRunnable2 listener;
    public final String objectName;

    public ScriptResultCallback(WebCacheSync holder, WebView webView, FallbackTimestampedEvent bridge, DispatchRunnable2 listener, String objectName) {
        this.holder = holder;
        this.webView = webView;
        this.bridge = bridge;
        this.listener = listener;
        this.objectName = objectName;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        String it = (String) obj;
        WebCacheSync holder = this.holder;
        if (holder.enabled) {
            return;
        }
        String stringBuilder = q.w_2.c("window.", objectName);
        WebView webView = this.webView;
        DispatchRunnable2 dispatchRunnable2 = this.listener;
        FallbackTimestampedEvent fallbackTimestampedEvent = this.bridge;
        webView.evaluateJavascript(stringBuilder, new WebCacheClearCallback(0, webView, dispatchRunnable2, fallbackTimestampedEvent, holder, objectName));
    }
}
