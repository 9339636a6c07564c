package app.main;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.spotyfa.app.R;

/**
 * In shouldOverrideUrlLoading, kind 0 casts owner to AppWebChromeHost and every other kind casts
 * it to MainActivity. Elsewhere only kind 1 adds behaviour, and the other kinds fall through to
 * WebViewClient.
 */
public final class AppWebViewClient extends WebViewClient {
    public final int kind;
    public final Object owner;

    public AppWebViewClient(int kind, Object owner) {
        super();
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void doUpdateVisitedHistory(WebView webView, String str, boolean z) {
        switch (kind) {
            case 1: {
                super.doUpdateVisitedHistory(webView, str, z);
                MainActivity.recordPageView((MainActivity) owner, str);
                return;
            }
            default: {
                super.doUpdateVisitedHistory(webView, str, z);
                return;
            }
        }
    }

    @Override
    public void onPageCommitVisible(WebView webView, String str) {
        switch (kind) {
            case 1: {
                MainActivity activity = (MainActivity) owner;
                // Migration pages and the offline fallback page never start render or emptiness
                // checks.
                if (MainActivity.isMigrationUri(Uri.parse(str)) || activity.webViewController.isShowingFallback()) return;
                if (activity.isAppPage(Uri.parse(str))) {
                    if (!activity.isContentShown) {
                        // renderCheckStarted is shared with onPageFinished, so the render check
                        // starts once per navigation, from whichever callback fires first.
                        // onPageStarted resets it.
                        if (!activity.renderCheckStarted) {
                            activity.renderCheckStarted = true;
                            activity.checkPageRendered(webView, activity.navigationId, 1);
                        }
                    }
                } else if (!activity.isContentShown) {
                    // An emptiness check is only made for a non-app page that is the home page and
                    // got no HTTP error status.
                    if (MainActivity.isSameHomePage(str) && activity.httpStatus == 0) {
                        activity.checkPageNotEmpty(webView, activity.navigationId, 1);
                    }
                }
                return;
            }
            default: {
                super.onPageCommitVisible(webView, str);
                return;
            }
        }
    }

    @Override
    public void onPageFinished(WebView webView, String str) {
        switch (kind) {
            case 1: {
                MainActivity activity = (MainActivity) owner;
                Handler handler = activity.mainHandler;
                if (MainActivity.isMigrationUri(Uri.parse(str)) || activity.webViewController.isShowingFallback()) return;
                // The load finished, so the 30 s timeout armed in onPageStarted is dropped.
                if (activity.pendingTimeout != null) {
                    handler.removeCallbacks(activity.pendingTimeout);
                    activity.pendingTimeout = null;
                }
                MainActivity.recordPageView(activity, str);
                // A blocked navigation still has its page view recorded, but nothing after that.
                if (activity.isNavigationBlocked) return;
                if (activity.isAppPage(Uri.parse(str))) {
                    if (activity.isContentShown) {
                        activity.onPageFinished(webView);
                        return;
                    }
                    if (!activity.renderCheckStarted) {
                        activity.renderCheckStarted = true;
                        activity.checkPageRendered(webView, activity.navigationId, 1);
                    }
                    return;
                }
                // httpStatus stays 0 unless onReceivedHttpError stored a status for this
                // main-frame load.
                if (activity.httpStatus == 0) {
                    OfflinePageController controller = activity.webViewController;
                    controller.cancelPendingCheck();
                    if (!controller.disabled && !controller.isShowingFallback() && controller.isEligible(str)) {
                        // The check is posted 1 s later with the current generation. The earlier
                        // cancelPendingCheck keeps at most one check pending.
                        int i = controller.navGeneration;
                        controller.pendingCheck = new ArchiveCheckTask(controller, i, str);
                        controller.handler.postDelayed(controller.pendingCheck, 1000L);
                    }
                }
                if (!activity.isContentShown && MainActivity.isSameHomePage(str) && activity.httpStatus == 0) {
                    int i2 = activity.navigationId;
                    // Any earlier DelayedPageCheck is removed first, so only one is pending. It
                    // runs 600 ms later and carries this navigation's id.
                    if (activity.pendingRunnable != null) {
                        handler.removeCallbacks(activity.pendingRunnable);
                        activity.pendingRunnable = null;
                    }
                    activity.pendingRunnable = new WebViewReadinessPoller(i2, 1, webView, activity);
                    handler.postDelayed(activity.pendingRunnable, 600L);
                    return;
                }
                activity.onPageFinished(webView);
                return;
            }
            default: {
                super.onPageFinished(webView, str);
                return;
            }
        }
    }

    @Override
    public void onPageStarted(WebView webView, String str, Bitmap bitmap) {
        switch (kind) {
            case 1: {
                MainActivity activity = (MainActivity) owner;
                // nativeController may not exist yet, so the native side is only notified when it
                // is present.
                if (activity.nativeController != null) {
                    activity.nativeController.cancelContactSyncOnNavigation();
                    activity.nativeController.rotateFallbackPageToken();
                }
                activity.webViewController.clearFallback();
                activity.webViewController.cancelPendingCheck();
                activity.applyCacheMode(activity.isOnline());
                // Checks are posted with navigationId, so the new load gets a fresh id. State is
                // reset before the new timeout is armed.
                activity.navigationId++;
                activity.renderCheckStarted = false;
                activity.httpStatus = 0;
                activity.isNavigationBlocked = false;
                activity.errorPanel.setVisibility(8);
                activity.contentVisible();
                activity.cancelPendingTimers();
                activity.pendingTimeout = new ActivityTask(activity, 1);
                // If onPageFinished does not run within 30 s, this timeout task fires.
                activity.mainHandler.postDelayed(activity.pendingTimeout, 30000L);
                MainActivity.recordPageView(activity, str);
                return;
            }
            default: {
                super.onPageStarted(webView, str, bitmap);
                return;
            }
        }
    }

    @Override
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        switch (kind) {
            case 1: {
                MainActivity activity = (MainActivity) owner;
                // Only main-frame failures are handled here. Subresource errors are ignored.
                if (!webResourceRequest.isForMainFrame() || activity.webViewController.isShowingFallback()) return;
                // The codes below are WebViewClient.ERROR_HOST_LOOKUP (-2), ERROR_CONNECT (-6),
                // ERROR_IO (-7) and ERROR_TIMEOUT (-8).
                int errorCode = webResourceError.getErrorCode();
                // Network-level failures of GET requests may still be served from the offline copy
                if ((errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT || errorCode == ERROR_IO || errorCode == ERROR_TIMEOUT)
                    && "GET".equals(webResourceRequest.getMethod())
                    && activity.tryOfflineFallback(webResourceRequest.getUrl().toString())) {
                    return;
                }
                // The message depends on whether the device is online when the error arrives.
                activity.showLoadError(activity.getString(activity.isOnline() ? R.string.load_error : R.string.offline_error));
                return;
            }
            default: {
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                return;
            }
        }
    }

    @Override
    public void onReceivedHttpError(WebView webView, WebResourceRequest webResourceRequest, WebResourceResponse webResourceResponse) {
        switch (kind) {
            case 1: {
                MainActivity activity = (MainActivity) owner;
                if (!webResourceRequest.isForMainFrame() || activity.webViewController.isShowingFallback()) return;
                int statusCode = webResourceResponse.getStatusCode();
                // Every main-frame HTTP error status is stored, including ones that show no panel.
                // Any nonzero value turns off the later home-page checks.
                activity.httpStatus = statusCode;
                // Any 5xx shows an error. 403 and 404 show one only for the home page, and other
                // statuses are just recorded.
                if (statusCode >= 500) {
                    activity.showLoadError(activity.getString(R.string.server_error));
                } else if (MainActivity.isSameHomePage(webResourceRequest.getUrl().toString())
                    && (statusCode == 404 || statusCode == 403)) {
                    activity.showLoadError(activity.getString(R.string.home_unavailable));
                }
                return;
            }
            default: {
                super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
                return;
            }
        }
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        switch (kind) {
            case 1: {
                // The load is always cancelled and never proceeds past a certificate error.
                sslErrorHandler.cancel();
                MainActivity activity = (MainActivity) owner;
                activity.showLoadError(activity.getString(R.string.ssl_error));
                return;
            }
            default: {
                super.onReceivedSslError(webView, sslErrorHandler, sslError);
                return;
            }
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        switch (kind) {
            case 1: {
                OfflinePageController controller = ((MainActivity) owner).webViewController;
                // Every main-frame request records its URL and whether it is a GET. WebView calls
                // this method off the main thread.
                if (controller != null && webResourceRequest.isForMainFrame()) {
                    controller.pendingNavigation = new PendingNavigation(webResourceRequest.getUrl().toString(), "GET".equals(webResourceRequest.getMethod()));
                }
                MainActivity activity = (MainActivity) owner;
                Uri url = webResourceRequest.getUrl();
                // The full bundle router is asked first. A null from the second router lets
                // WebView load the URL normally.
                if (activity.webBundleRouterFull != null) {
                    WebResourceResponse response = activity.webBundleRouterFull.shouldInterceptRequest(url);
                    if (response != null) return response;
                }
                return activity.webBundleRouter.shouldInterceptRequest(url);
            }
            default: {
                return super.shouldInterceptRequest(webView, webResourceRequest);
            }
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        int i = kind;
        Object owner = this.owner;
        switch (i) {
            case 0: {
                // Kind 0 always returns true, so this WebView never loads the URL itself. The URL
                // goes to an external handler or to the activity's own WebView.
                if (webResourceRequest != null && webResourceRequest.getUrl() != null) {
                    MainActivity hostActivity = AppWebChromeHost.activityOf((AppWebChromeHost) owner);
                    Uri url = webResourceRequest.getUrl();
                    if (url == null) {
                        hostActivity.getClass();
                    } else if (!hostActivity.handleExternalUri(url)) {
                        hostActivity.webView.loadUrl(url.toString());
                    }
                }
                webView.post(new BackgroundTask(0, this));
                return true;
            }
            default: {
                MainActivity activity = (MainActivity) owner;
                // A migration result URI with an "ok" parameter is always consumed. Only "ok=1"
                // saves the bundle version, and any value ends a pending migration.
                if (webResourceRequest.isForMainFrame() && MainActivity.isMigrationUri(webResourceRequest.getUrl()) && webResourceRequest.getUrl().getQueryParameter("ok") != null) {
                    if (activity.isMigrationPending) {
                        if ("1".equals(webResourceRequest.getUrl().getQueryParameter("ok"))) {
                            activity.getSharedPreferences("appbuilder_first_party_cache_migration", 0).edit().putInt("bundleVersion", activity.migrationBundleVersion).apply();
                        }
                        activity.isMigrationPending = false;
                        activity.startInitialNavigation();
                    }
                    return true;
                }
                if (activity.handleExternalUri(webResourceRequest.getUrl())) {
                    return true;
                }
                // Redirects do not overwrite lastRequestedUrl, so it keeps the URL the user asked
                // for.
                if (webResourceRequest.isForMainFrame() && !webResourceRequest.isRedirect()) {
                    OfflinePageController controller = activity.webViewController;
                    String str = webResourceRequest.getUrl().toString();
                    controller.cancelPendingCheck();
                    controller.lastRequestedUrl = str;
                }
                boolean servedOffline = false;
                // For offline main-frame GETs, app pages return false so they load normally. Other
                // pages are overridden only when an offline fallback was loaded.
                if (webResourceRequest.isForMainFrame() && "GET".equals(webResourceRequest.getMethod()) && !activity.isOnline()) {
                    if (activity.isAppPage(webResourceRequest.getUrl())) {
                        return false;
                    }
                    servedOffline = activity.tryOfflineFallback(webResourceRequest.getUrl().toString());
                }
                return servedOffline;
            }
        }
    }
}
