package app.webview.feature;

/**
 * A feature of the given kind. Kind 2 has no framework API (androidx.webkit's
 * ApiFeature.NoFramework): only the WebView provider can supply it.
 */
public class BaseFeature extends Feature {
    public final int kind;

    public BaseFeature(int kind, String name, String key) {
        super(name, key);
        this.kind = kind;
    }

    @Override
    public boolean isSupported() {
        return false;
    }
}
