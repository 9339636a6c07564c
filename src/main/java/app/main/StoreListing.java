package app.main;

/** The app's store listing: its distribution, the store's package and the market and web links. */
public class StoreListing {
    public final String distribution;
    public final String packageName;
    public final String marketUrl;
    public final String webUrl;

    public StoreListing(String distribution, String packageName, String marketUrl, String webUrl) {
        this.distribution = distribution;
        this.packageName = packageName;
        this.marketUrl = marketUrl;
        this.webUrl = webUrl;
    }
}
