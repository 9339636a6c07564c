/*
 * Forwards every message that web content posts through the WebView message listener to
 * AppNativeController.handleWebMessage, with the source URI, main-frame flag and reply proxy,
 * keeping no state of its own.
 */
package app.main;

import android.net.Uri;
import android.webkit.WebView;

public class WebRequestForwarder implements androidx.webkit.WebViewCompat.WebMessageListener, NativeCallbackMarker {
    public final AppNativeController controller;

    public WebRequestForwarder(AppNativeController controller) {
        this.controller = controller;
    }

    @Override
    public void onPostMessage(WebView webView, androidx.webkit.WebMessageCompat message, Uri uri, boolean isMainFrame, androidx.webkit.JavaScriptReplyProxy replyProxy) {
        AppNativeController.handleWebMessage(this.controller, webView, message, uri, isMainFrame, replyProxy);
    }
}
