package app.main;

import java.util.Locale;

public final class StoreFlow {
    public final Object storeHandler;

    public StoreFlow(MainActivity mainActivity) {
        String packageName = mainActivity.getPackageName();
        // The name is the constant "DIRECT", so the default branch runs and the store-specific
        // branches are not reached.
        String storeName = "DIRECT".toUpperCase(Locale.ROOT);
        // "GOOGLE" is accepted as another name for GOOGLE_PLAY.
        if ("GOOGLE".equals(storeName)) {
            storeName = "GOOGLE_PLAY";
        }
        StoreInfo storeInfo;
        switch (storeName) {
            default: {
                storeInfo = new StoreInfo("DIRECT", "", "", "");
                break;
            }
            case "MYKET": {
                storeInfo = new StoreInfo("MYKET", "ir.mservices.market", "market://details?id=" + packageName, "https://myket.ir/app/" + packageName);
                break;
            }
            case "GOOGLE_PLAY": {
                storeInfo = new StoreInfo("GOOGLE_PLAY", "com.android.vending", "market://details?id=" + packageName, "https://play.google.com/store/apps/details?id=" + packageName);
                break;
            }
            case "BAZAAR": {
                storeInfo = new StoreInfo("BAZAAR", "com.farsitel.bazaar", "market://details?id=" + packageName, "https://cafebazaar.ir/app/" + packageName);
            }
        }
        this.storeHandler = new NativeStoreReview(mainActivity, storeInfo);
    }

    public StoreFlow(Object object) {
        this.storeHandler = object;
    }
}
