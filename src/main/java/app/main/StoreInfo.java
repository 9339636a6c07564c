package app.main;

/** The store listing as StoreFlow builds it. */
public final class StoreInfo extends StoreListing {
    public StoreInfo(String distribution, String packageName, String marketUrl, String webUrl) {
        super(distribution, packageName, marketUrl, webUrl);
    }
}
