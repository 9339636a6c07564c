package app.main;

/**
 * The decision DeepLinkPolicy makes for one URI: allowed or blocked, the route (a destination
 * type such as webview, browser or home), the URL to open, and where the rule sends it.
 */
public final class DeepLinkMatch {
    public final boolean allowed;
    public final boolean blocked;
    public final String route;
    public final String url;
    public final boolean authRequired;
    public final String target;
    /** A web-view click that stays in the web view. */
    public final boolean inWebView;
    public final boolean external;
    /** Nothing to load: the match is handled without a URL (blocked, home, ignore, notFound). */
    public final boolean consumed;
    public final boolean goHome;

    public DeepLinkMatch(boolean allowed, boolean blocked, String route, String url, boolean authRequired, String target, boolean inWebView, boolean external) {
        this.allowed = allowed;
        this.blocked = blocked;
        this.route = route;
        this.url = url;
        this.authRequired = authRequired;
        this.target = target;
        this.inWebView = inWebView;
        this.external = external;
        this.consumed = url == null || url.isEmpty();
        this.goHome = "home".equals(route);
    }
}
