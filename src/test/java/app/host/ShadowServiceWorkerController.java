/*
 * Replaces the static ServiceWorkerController.getInstance() with one lazily made Controller whose
 * client and settings are plain public fields, so app code can register a client and change worker
 * settings and a test can read back what it chose. The Resetter clears that instance between
 * tests, so each test starts with a controller whose client is null and whose settings hold the
 * defaults set below.
 */
package app.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Host part, not app code: Robolectric has no WebView provider, so the platform's ServiceWorkerController
 * cannot be had. This shadow hands out one controller that keeps its client and settings, as the provider's does.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    /**
     * Shared by every getInstance call within a test; null until the first call and again after
     * reset.
     */
    private static Controller instance;

    @Implementation
    protected static ServiceWorkerController getInstance() {
        // Created on the first request, so later calls in the same test return the same object
        // with its recorded client and settings.
        if (instance == null) instance = new Controller();
        return instance;
    }

    @Resetter
    public static void reset() {
        instance = null;
    }

    public static final class Controller extends ServiceWorkerController {
        public ServiceWorkerClient client;
        public final Settings settings = new Settings();

        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return settings; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) { this.client = client; }
    }

    public static final class Settings extends ServiceWorkerWebSettings {
        /**
         * Starts at -1, the value of WebSettings.LOAD_DEFAULT.
         */
        public int cacheMode = -1;
        /**
         * Content and file access start allowed and network loads start unblocked; a test reads
         * these public fields to see what app code set.
         */
        public boolean contentAccess = true, fileAccess = true, blockNetworkLoads;

        @Override public void setCacheMode(int mode) { cacheMode = mode; }
        @Override public int getCacheMode() { return cacheMode; }
        @Override public void setAllowContentAccess(boolean allow) { contentAccess = allow; }
        @Override public boolean getAllowContentAccess() { return contentAccess; }
        @Override public void setAllowFileAccess(boolean allow) { fileAccess = allow; }
        @Override public boolean getAllowFileAccess() { return fileAccess; }
        @Override public void setBlockNetworkLoads(boolean block) { blockNetworkLoads = block; }
        @Override public boolean getBlockNetworkLoads() { return blockNetworkLoads; }
    }
}
