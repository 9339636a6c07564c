/*
 * Each run raises the round counter by one. A task built with retryCount 2 gives its callback 3,
 * so the callback can tell how many rounds have passed.
 */
package app.main;

import android.webkit.WebView;

/** Reads the cache-purge marker property again and hands the answer to the next WebCacheClearCallback. */
public final class RetryTask implements Runnable {
    public final int retryCount;
    public final WebView webView;
    public final ArgumentDispatchRunnable resultHandler;
    public final AppUpdatePayload request;
    public final WebCacheSync state;
    public final String windowKey;

    public RetryTask(int retryCount, WebView webView, ArgumentDispatchRunnable resultHandler, AppUpdatePayload request, WebCacheSync state, String windowKey) {
        this.retryCount = retryCount;
        this.webView = webView;
        this.resultHandler = resultHandler;
        this.request = request;
        this.state = state;
        this.windowKey = windowKey;
    }

    @Override
    public void run() {
        // evaluateJavascript has to be called on the WebView's UI thread, so this task must run
        // there.
        webView.evaluateJavascript("window." + windowKey, new WebCacheClearCallback(retryCount + 1, webView, resultHandler, request, state, windowKey));
    }
}
