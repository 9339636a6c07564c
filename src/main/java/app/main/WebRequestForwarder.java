package app.main;

import android.net.Uri;
import android.webkit.WebView;

/**
 * Adapts the web message listener interface to the controller's static handler and passes every
 * argument through unchanged.
 */
public final class WebRequestForwarder implements c6.h, NativeCallbackMarker {
    public final AppNativeController controller;

    public WebRequestForwarder(AppNativeController controller) {
        this.controller = controller;
    }

    @Override
    public void a(WebView webView, c6.c_2 message, Uri uri, boolean isMainFrame, d6.h replyProxy) {
        AppNativeController.handleWebMessage(this.controller, webView, message, uri, isMainFrame, replyProxy);
    }
}
