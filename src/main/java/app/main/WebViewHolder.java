package app.main;

import android.webkit.WebView;

/** Holds a WebView together with its bridge. */
public final class WebViewHolder {
    public final WebView webView;
    public final ExperienceConfig bridge;
    /**
     * Starts false, and this class never sets it.
     */
    public boolean ready;
    public WebViewHolder(WebView webView, ExperienceConfig bridge) {
        this.webView = webView;
        this.bridge = bridge;
    }
}
