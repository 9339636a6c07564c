package app.main;

public final class PendingNavigation {
    public final boolean isGet;
    public final String url;

    public PendingNavigation(String str, boolean z) {
        this.url = str;
        this.isGet = z;
    }

    /**
     * This takes the same two values as the other constructor, in the opposite order.
     */
    public PendingNavigation(boolean isGetRequest, String url) {
        this.isGet = isGetRequest;
        this.url = url;
    }
}
