package app.webview.feature;

import app.bridge.FeatureFlags;
import app.webview.core.WebMessageBridge;

public final class MultiProcessFeature extends BaseFeature {
    public final int mode;

    public MultiProcessFeature(int i, String str, String str2) {
        super(2, str, str2);
        this.mode = i;
    }

    /**
     * Mode 0 needs the base check plus MULTI_PROCESS, and throws instead of returning false when
     * the framework feature is off. Other modes gate the base check on MULTI_PROFILE.
     */
    @Override
    public final boolean isEnabled() {
        boolean enabled;
        switch (this.mode) {
            case 0:
                enabled = false;
                if (super.isEnabled() && FeatureFlags.hasFeature("MULTI_PROCESS")) {
                    boolean bridgeReady = WebMessageBridge.initialized;
                    if (!ServiceWorkerFeatures.MULTI_PROCESS.isEnabled()) {
                        throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                    }
                    // Asked of the provider on every call; the result is not cached.
                    enabled = ReconnectTask.provider.getStatics().isMultiProcessEnabled();
                }
                return enabled;
            default:
                enabled = false;
                if (FeatureFlags.hasFeature("MULTI_PROFILE")) {
                    enabled = super.isEnabled();
                }
                return enabled;
        }
    }
}
