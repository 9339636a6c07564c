/*
 * Handles the page's answer to a cache-clear status check, which arrives as a JSON-encoded string
 * from evaluateJavascript. An ok answer deletes the window property, clears the WebView cache for
 * scope ALL, resets running and passes the request to the shared WebCacheSync. A pending answer
 * schedules a RetryTask after 100 ms with the same arguments, and any other answer deletes the
 * property and stops.
 */
package app.main;

import android.os.Handler;
import android.webkit.ValueCallback;
import android.webkit.WebView;

public final class WebCacheClearCallback implements ValueCallback<String> {
    public final String windowKey;
    public final WebView webView;
    public final AppUpdatePayload request;
    public final ArgumentDispatchRunnable resultHandler;
    public final WebCacheSync state;
    public final int retryCount;

    public WebCacheClearCallback(
            int retryCount,
            WebView webView,
            ArgumentDispatchRunnable resultHandler,
            AppUpdatePayload request,
            WebCacheSync state,
            String windowKey
    ) {
        this.state = state;
        this.webView = webView;
        this.windowKey = windowKey;
        this.request = request;
        this.resultHandler = resultHandler;
        this.retryCount = retryCount;
    }

    @Override
    public void onReceiveValue(String result) {
        // When enabled is set, the answer is ignored entirely: running is not reset and the window
        // property is not deleted.
        if (state.enabled) {
            return;
        }
        // evaluateJavascript returns a JSON value, so a JavaScript string ok arrives with its
        // quotes.
        if ("\"ok\"".equals(result)) {
            webView.evaluateJavascript("delete window." + windowKey, null);
            if ("ALL".equals(request.scope)) {
                webView.clearCache(true);
            }
            state.running = false;
            state.applyCacheClear(request, resultHandler);
            return;
        }
        // Poll again while the page still reports the clear as pending, up to 50 attempts.
        if ("\"pending\"".equals(result) && retryCount < 50) {
            ((Handler) state.handler).postDelayed(
                    new RetryTask(retryCount, webView, resultHandler, request, state, windowKey),
                    100
            );
            return;
        }
        // Any other answer, or pending once retryCount reaches 50, ends the polling. The property
        // is deleted and running is reset, but applyCacheClear is not called.
        webView.evaluateJavascript("delete window." + windowKey, null);
        state.running = false;
    }
}
