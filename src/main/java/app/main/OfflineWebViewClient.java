/*
 * Keeps a WebView confined to an offline page using the owner's allowed-URL check. Allowed
 * requests load normally, other resource requests get an empty text/plain body, and other
 * navigations are either handed to urlConsumer or refused with a toast. A navigation is handed on
 * only when it is a main-frame HTTPS GET whose host passes offlinePredicate, and a main-frame load
 * error on an allowed URL runs retryAction.
 */
package app.main;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.spotyfa.app.R;

import java.io.ByteArrayInputStream;

public final class OfflineWebViewClient extends WebViewClient {
    public final NavigationHistory owner;
    public final HostFilter offlinePredicate;
    public final StringConsumer urlConsumer;
    public final MainActivity activity;
    public final ActivityTask retryAction;

    public OfflineWebViewClient(NavigationHistory owner,
 HostFilter offlinePredicate, StringConsumer urlConsumer, MainActivity activity, ActivityTask retryAction) {
        this.owner = owner;
        this.offlinePredicate = offlinePredicate;
        this.urlConsumer = urlConsumer;
        this.activity = activity;
        this.retryAction = retryAction;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        if (OfflinePageController.isAllowedUrl(owner, request.getUrl())) {
            // null lets the WebView load the request itself.
            return null;
        }
        // Anything outside the offline page gets an empty response.
        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        Uri requestUri = request.getUrl();
        if (OfflinePageController.isAllowedUrl(owner, requestUri)) {
            // false lets the WebView navigate within the allowed set.
            return false;
        }

        // Example: a POST form submit, a plain http link or a subframe navigation is refused here
        // with the toast.
        if (!request.isForMainFrame()
                || !"GET".equals(request.getMethod())
                || !"https".equalsIgnoreCase(requestUri.getScheme())
                || !offlinePredicate.test(requestUri.getHost())) {
            Toast.makeText(activity, R.string.offline_action_unavailable, Toast.LENGTH_SHORT).show();
            return true;
        }

        // true stops the WebView from navigating; the consumer receives the URL string instead.
        urlConsumer.accept(requestUri.toString());
        return true;
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError webResourceError) {
        // Errors from subresources or from URLs outside the allowed set are ignored.
        if (request.isForMainFrame() && OfflinePageController.isAllowedUrl(owner, request.getUrl())) {
            retryAction.run();
        }
    }
}
