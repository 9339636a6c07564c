/*
 * Combines the inherited enable check with WebView support probes. The mode chooses the check:
 * mode 0 handles multi-process, and any other mode handles multi-profile.
 */
package app.webview.feature;

import androidx.webkit.WebViewFeature;
import androidx.webkit.internal.WebViewFeatureInternal;
import androidx.webkit.internal.WebViewGlueCommunicator;

public final class MultiProcessFeature extends BaseFeature {
    public final int mode;

    public MultiProcessFeature(int mode, String name, String key) {
        super(2, name, key);
        this.mode = mode;
    }

    @Override
    public final boolean isEnabled() {
        boolean enabled;
        switch (this.mode) {
            case 0:
                enabled = false;
                // Mode 0 needs both the inherited check and MULTI_PROCESS support before asking
                // the provider's statics whether multi-process is actually on. If support is
                // claimed but the WebView itself lacks it, the call throws instead of returning
                // false.
                if (super.isEnabled() && WebViewFeature.isFeatureSupported("MULTI_PROCESS")) {
                    if (!WebViewFeatureInternal.MULTI_PROCESS.isSupportedByWebView()) {
                        throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                    }
                    enabled = WebViewGlueCommunicator.getFactory().getStatics().isMultiProcessEnabled();
                }
                return enabled;
            default:
                enabled = false;
                // Other modes only gate the inherited check on MULTI_PROFILE support, with no
                // further provider query.
                if (WebViewFeature.isFeatureSupported("MULTI_PROFILE")) {
                    enabled = super.isEnabled();
                }
                return enabled;
        }
    }
}
