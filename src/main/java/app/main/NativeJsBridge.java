/*
 * Exposes one invoke method to page JavaScript and passes its string, unchanged, to the
 * controller's handleJavascriptInterface.
 */
package app.main;

import android.webkit.JavascriptInterface;

public final class NativeJsBridge {
    public final AppNativeController controller;

    public NativeJsBridge(AppNativeController controller) {
        this.controller = controller;
    }

    @JavascriptInterface
    public void invoke(String encoded) {
        controller.handleJavascriptInterface(encoded);
    }
}
