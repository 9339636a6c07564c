/*
 * Serves service-worker requests from the main activity's asset routers. The full router, when
 * present, is tried first, and the basic router handles whatever it leaves unanswered.
 */
package app.webview.feature;

import android.net.Uri;
import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.webkit.WebViewAssetLoader;

import app.main.MainActivity;
import app.main.StoreFlow;

public final class ServiceWorkerInterceptor extends ServiceWorkerClient {
    public final StoreFlow activityHolder;

    public ServiceWorkerInterceptor(StoreFlow store) {
        this.activityHolder = store;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
        // The activity is read from the store on every request, so the stored handler must be a
        // MainActivity by then.
        MainActivity activity = (MainActivity) this.activityHolder.storeHandler;
        Uri url = request.getUrl();
        WebViewAssetLoader router = activity.webBundleRouterFull;
        if (router != null) {
            WebResourceResponse response = router.shouldInterceptRequest(url);
            if (response != null) {
                return response;
            }
        }
        // A null from this router lets WebView load the request normally.
        return activity.webBundleRouter.shouldInterceptRequest(url);
    }
}
