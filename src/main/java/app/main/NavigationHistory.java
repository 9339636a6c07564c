/*
 * Shows a saved offline copy of a page in place of the main WebView and tracks the state around
 * it. open looks up an archive in OfflineCache for the URL and its cookies, falling back to
 * another saved copy of the same page with the same cookie signature. It then hides the main view
 * and loads the file, under a banner, into a second WebView that has scripts and network loads
 * turned off. A connectivity check records whether the device is online; when it comes back online
 * while a copy is shown, the shown URL goes to the sink to be loaded live. Requested URLs are kept
 * in a back history of at most 20, and many later methods are aliases of hasPage, isCandidate,
 * cancelPendingLoad or onNetworkChanged.
 */
package app.main;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.spotyfa.app.R;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Comparator;

import media.cache.OfflineCache;

public class NavigationHistory
{
    public final ConnectivityManager connectivity;
    /**
     * Same object as connectivity, kept under a second name.
     */
    public final ConnectivityManager connectivityManager;
    public final OfflineCache cache;
    public final WebView mainView;
    public final WebView offlineView;
    /** The offline WebView, under the name the shell coordinator reads. */
    public final WebView pageView;
    public final LinearLayout container;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Same Handler as mainHandler; both post to the main looper.
     */
    public final Handler handler = this.mainHandler;
    /**
     * Earlier requested URLs, oldest first; open keeps at most 20 by dropping the first.
     */
    public final ArrayDeque<String> history = new ArrayDeque<>();
    public final MultiNetworkCallback networkCallback;
    public final HostFilter probe;
    public final StringConsumer sink;
    /**
     * URL of the saved copy on screen, which may be an alias of the requested one; it is non-null
     * exactly while hasPage is true.
     */
    public String resolvedUrl;
    public String requestedUrl;
    /**
     * The archive file on screen; isAllowedUrl lets the offline view load only this file.
     */
    public volatile File currentFile;
    public volatile PendingNavigation pendingNavigation;
    public String lastUrl;
    /** The main-frame URL last asked for, before redirects; saved as the archive's entry URL. */
    public String lastRequestedUrl;
    public boolean online;
    /**
     * When set, open does not push the previous URL onto history.
     */
    public boolean skipHistory;
    /**
     * Incremented by every cancelPendingLoad.
     */
    public int navGeneration;
    public ArchiveCheckTask pendingCheck;
    /**
     * When set, open returns false, onNetworkChanged does nothing and isStale is true.
     */
    public boolean disabled;
    public boolean started;
    /** True while the activity has the network callback registered (between resume and pause). */
    public boolean networkCallbackRegistered;

    public NavigationHistory(MainActivity activity, WebView mainView, HostFilter probe, StringConsumer sink, ActivityTask source)
    {
        this.mainView = mainView;
        this.probe = probe;
        this.sink = sink;
        // Archives live under the no-backup files directory, which Android excludes from automatic
        // backups.
        this.cache = new OfflineCache(new File(activity.getNoBackupFilesDir(), "offline_pages_v1"));
        this.connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.connectivityManager = this.connectivity;
        // Seeds the online state, so the first network callback reloads only on a real
        // offline-to-online change.
        this.online = this.checkOnline();
        this.container = new LinearLayout(activity);
        this.container.setOrientation(LinearLayout.VERTICAL);
        this.container.setVisibility(View.GONE);

        TextView banner = new TextView(activity);
        // 12 dp in pixels; for example, density 2.75 gives round(33.0) = 33.
        int pad = Math.round(activity.getResources().getDisplayMetrics().density * 12.0f);
        banner.setPadding(pad, pad, pad, pad);
        banner.setBackgroundColor(Color.rgb(245, 240, 255));
        banner.setTextColor(Color.rgb(37, 22, 80));
        banner.setText(R.string.offline_reading_copy);
        banner.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        banner.setFocusable(true);
        banner.setOnClickListener(new ClickActionListener(this, sink, activity, 2));
        container.addView(banner, new LinearLayout.LayoutParams(-1, -2));

        this.offlineView = new WebView(activity);
        this.pageView = this.offlineView;
        WebSettings s = this.offlineView.getSettings();
        s.setJavaScriptEnabled(false);
        s.setDomStorageEnabled(false);
        // File access is on so the archive can load from its file URL; file-to-file and universal
        // access stay off, and network loads are blocked.
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setBlockNetworkLoads(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        this.offlineView.setWebViewClient(new OfflineWebViewClient(this, probe, sink, activity, source));
        // Height 0 with weight 1 lets the offline view fill the space left below the banner.
        container.addView(this.offlineView, new LinearLayout.LayoutParams(-1, 0, 1.0f));

        ((ViewGroup) mainView.getParent()).addView(container, 1, new ViewGroup.LayoutParams(-1, -1));
        this.networkCallback = new MultiNetworkCallback(2, this);
    }

    /**
     * Accepts only a file URI with no authority whose path equals the current file's absolute
     * path; with no current file, every URI is rejected.
     */
    public static boolean isAllowedUrl(NavigationHistory navigation, Uri uri)
    {
        File saved = navigation.currentFile;
        return saved != null
               && "file".equals(uri.getScheme())
               && (uri.getAuthority() == null || uri.getAuthority().isEmpty())
               && saved.getAbsolutePath().equals(uri.getPath());
    }

    /**
     * True when the URL is a candidate and matches the pending GET navigation after both are
     * canonicalised; with no pending navigation, or a non-GET one, it is false.
     */
    public final boolean isCurrent(String url)
    {
        PendingNavigation saved = this.pendingNavigation;
        return this.isCandidate(url)
               && saved != null
               && saved.isGet
               && OfflineCache.canonicalCacheUrl(url).equals(OfflineCache.canonicalCacheUrl(saved.url));
    }

    /**
     * Bumps navGeneration and unschedules the pending archive check, if any, so it no longer runs.
     */
    public final void cancelPendingLoad()
    {
        ++this.navGeneration;

        ArchiveCheckTask runnable = this.pendingCheck;
        if (runnable != null)
            this.mainHandler.removeCallbacks(runnable);

        this.pendingCheck = null;
    }

    public final void onNetworkChanged()
    {
        // Does nothing while disabled or while the activity has the callback unregistered.
        if (this.disabled || !this.networkCallbackRegistered)
        {
            return;
        }

        boolean nowOnline = this.checkOnline();
        // Computed before online is overwritten: false then true with a page shown sends
        // resolvedUrl once, and a second callback that is still online sends nothing.
        boolean cameOnline = nowOnline && !this.online;
        this.online = nowOnline;
        if (cameOnline && this.resolvedUrl != null)
        {
            this.sink.accept(this.resolvedUrl);
        }
    }

    public final boolean checkOnline()
    {
        ConnectivityManager manager = this.connectivity;
        if (manager == null)
        {
            return false;
        }

        // Online requires an active network that has both the internet and the validated
        // capabilities.
        NetworkCapabilities caps = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return caps != null
               && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
               && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    public final boolean isCandidate(String url)
    {
        // URLs that OfflineCache cannot canonicalise are never candidates; others pass only if the
        // probe accepts their host.
        if (OfflineCache.canonicalCacheUrl(url) == null)
        {
            return false;
        }

        String host = android.net.Uri.parse(url).getHost();

        return this.probe.test(host);
    }

    /**
     * Leaves failedUrl as it is; reset clears it too.
     */
    public final void clear()
    {
        this.resolvedUrl = null;
        this.requestedUrl = null;
        this.currentFile = null;
        this.history.clear();
        this.offlineView.stopLoading();
        this.container.setVisibility(View.GONE);
    }

    public final boolean hasPage()
    {
        return this.resolvedUrl != null;
    }

    public final boolean open(String url)
    {
        if (this.disabled || !this.isCandidate(url))
        {
            return false;
        }

        String canonicalUrl = url;
        String cookies = CookieManager.getInstance().getCookie(url);
        // First tries an archive saved for this exact URL and cookie string.
        File file = this.cache.findEntry(url, cookies);

        if (file == null)
        {
            String alias = null;
            OfflineCache cache = this.cache;
            // Eviction and the scan for an alias both run while holding the cache's monitor.
            synchronized (cache)
            {
                String pageKey = OfflineCache.canonicalCacheUrl(url);
                if (pageKey != null)
                {
                    cache.evictStaleEntries();
                    String cookieKey = OfflineCache.cookieSignature(cookies);
                    // Another cached copy of the same page saved with the same cookies
                    alias = (String) cache.loadEntries().stream()
                            .filter(new EntryMatcher(1, pageKey, cookieKey))
                            .max(Comparator.comparingLong(new EntryKeyFunction(1)))
                            .map(new EntryUrlMapper(4))
                            .orElse(null);
                }
            }
            // The alias must itself be a candidate, and it is looked up again with its own
            // cookies.
            if (alias == null || !this.isCandidate(alias))
                return false;

            canonicalUrl = alias;
            file = this.cache.findEntry(alias, CookieManager.getInstance().getCookie(alias));
        }

        // Covers an alias whose archive can no longer be found.
        if (file == null)
        {
            return false;
        }

        this.cancelPendingLoad();
        // With requestedUrl A, open(B) pushes A, and opening B again pushes nothing; at 20 entries
        // the oldest is dropped first.
        if (!this.skipHistory && this.requestedUrl != null && !this.requestedUrl.equals(url))
        {
            if (this.history.size() == 20)
                this.history.removeFirst();

            this.history.addLast(this.requestedUrl);
        }

        this.resolvedUrl = canonicalUrl;
        this.requestedUrl = url;
        // currentFile is set before loadUrl, so isAllowedUrl accepts this load.
        this.currentFile = file;
        this.container.setVisibility(View.VISIBLE);
        this.mainView.setVisibility(View.GONE);
        this.offlineView.loadUrl(Uri.fromFile(file).toString());

        return true;
    }

    /** Set when the activity is destroyed; a late archive result is then dropped. */
    public volatile boolean destroyed;
    /** The non-app page the main WebView was last asked to load. */
    public String pendingUrl;
    /** The live URL whose saved copy is shown instead; reloaded on retry. */
    public String failedUrl;
    /**
     * Inner object through which pendingNavigation is replaced.
     */
    public final PageState pageState = new PageState();

    /** Holds the last main-frame request; update(null) forgets it. */
    public final class PageState
    {
        public final void update(PendingNavigation page)
        {
            pendingNavigation = page;
        }
    }

    /** Shows the saved copy of a URL whose live load cannot go on, and keeps that URL for a retry. */
    public final boolean blockNavigation(String url)
    {
        if (!this.open(url))
        {
            return false;
        }
        // failedUrl is recorded only when a saved copy was actually shown.
        this.failedUrl = url;
        return true;
    }

    /** Hides the saved copy and forgets the failed URL. */
    public final void reset()
    {
        this.failedUrl = null;
        this.clear();
    }

    /**
     * Resets only while a saved copy is shown, so failedUrl survives otherwise.
     */
    public final void clearFallback()
    {
        if (this.hasPage())
        {
            this.reset();
        }
    }

    /**
     * Cancels checks and forgets pendingUrl, but leaves any shown copy and failedUrl in place.
     */
    public final void prepareRetry()
    {
        this.cancelPendingLoad();
        this.clearPending();
    }

    public final void clearPending()
    {
        this.pendingUrl = null;
    }

    public final boolean hasPendingUrl()
    {
        return this.pendingUrl != null;
    }

    /**
     * Same as hasPage, like isShowing, isAvailable and isShowingFallback below.
     */
    public final boolean hasOfflinePage()
    {
        return this.hasPage();
    }

    public final boolean isShowing()
    {
        return this.hasPage();
    }

    public final boolean isAvailable()
    {
        return this.hasPage();
    }

    public final boolean isShowingFallback()
    {
        return this.hasPage();
    }

    /** While a saved copy is shown, or checks are off, the main WebView's page is not archived. */
    public final boolean isStale()
    {
        return this.disabled || this.hasPage();
    }

    /**
     * Alias of isCandidate.
     */
    public final boolean isEligible(String url)
    {
        return this.isCandidate(url);
    }

    /**
     * Alias of isCurrent.
     */
    public final boolean isHandledUrl(String url)
    {
        return this.isCurrent(url);
    }

    /**
     * Alias of cancelPendingLoad.
     */
    public final void cancelPendingCheck()
    {
        this.cancelPendingLoad();
    }

    /**
     * Alias of onNetworkChanged, as is syncNetworkState.
     */
    public final void refresh()
    {
        this.onNetworkChanged();
    }

    public final void syncNetworkState()
    {
        this.onNetworkChanged();
    }
}
