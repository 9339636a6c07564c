/*
 * Takes the string result of a JavaScript check run in the WebView and decides among three
 * outcomes: the page is ready, another poll is scheduled through a WebViewReadinessPoller on the
 * main handler, or a blank-content error is shown. Every mode first compares its generation with
 * the activity's navigationId, so results from an earlier navigation are ignored. Modes differ in
 * the result string they expect, their retry limit and their delay. Mode 0 clears a pending bundle
 * version, modes 1 and 2 wait for the page to finish, and mode 3 retries an empty-content result.
 */
package app.main;

import android.content.SharedPreferences;
import android.os.Handler;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.spotyfa.app.R;

// Receives the result of a page check script and either settles or schedules another attempt;
// mode selects which check the result belongs to.
public final class WebViewRetryCallback implements ValueCallback {
    public final int mode;
    public final MainActivity activity;
    /**
     * The navigationId at creation time; a mismatch later means a newer navigation has started and
     * this result is stale.
     */
    public final int generation;
    public final WebView webView;
    /**
     * Retry count passed on to the next poller so that the modes' limits can be checked.
     */
    public final int attempt;

    public WebViewRetryCallback(int generation, int attempt, int mode, WebView view, MainActivity activity) {
        this.mode = mode;
        this.activity = activity;
        this.generation = generation;
        this.webView = view;
        this.attempt = attempt;
    }

    // Creates a callback for the empty-content check (mode 3).
    public WebViewRetryCallback(int generation, int attempt, WebView webView, MainActivity activity) {
        this.mode = 3;
        this.activity = activity;
        this.generation = generation;
        this.attempt = attempt;
        this.webView = webView;
    }

    @Override
    public final void onReceiveValue(Object value) {
        switch (mode) {
            case 0: {
                MainActivity shell = activity;
                if (generation == shell.navigationId && !shell.isFinishing()) {
                    // The script result arrives as its JSON text, so a boolean true is the string
                    // "true".
                    boolean ready = "true".equals((String) value);
                    if (ready) {
                        // Clear the pending version once the page reports ready.
                        OtaBundleUpdater store = shell.webBundleManager.bundleManager;
                        if (store != null) {
                            SharedPreferences prefs = store.prefs;
                            // Writes only when a version above 0 is pending, so most ready pages
                            // cause no preference write.
                            if (prefs.getInt("pendingVersion", 0) > 0) {
                                prefs.edit().putInt("pendingVersion", 0).apply();
                            }
                        }
                    } else {
                        Handler handler = shell.mainHandler;
                        // When not ready, polls again after one second using poller mode 2 and the
                        // same attempt count; this mode checks no attempt limit.
                        WebViewReadinessPoller poller = new WebViewReadinessPoller(generation, attempt, 2, webView, shell);
                        handler.postDelayed(poller, 1000L);
                    }
                }
                return;
            }
            case 1: {
                MainActivity shell3 = activity;
                // Besides a stale generation, this mode also stops once content is shown or
                // navigation is blocked.
                if (generation == shell3.navigationId && !shell3.isContentShown && !shell3.isNavigationBlocked && !shell3.isFinishing()) {
                    boolean ready = "true".equals((String) value);
                    WebView view = webView;
                    if (ready) {
                        shell3.onPageFinished(view);
                    } else if (attempt < 50) {
                        shell3.pendingRunnable = new WebViewReadinessPoller(generation, attempt, 1, view, shell3);
                        shell3.mainHandler.postDelayed(shell3.pendingRunnable, 100L);
                    } else {
                        shell3.showLoadError(shell3.getString(R.string.blank_content));
                    }
                }
                return;
            }
            case 2: {
                MainActivity shell2 = activity;
                if (generation == shell2.navigationId && !shell2.isContentShown && !shell2.isNavigationBlocked && !shell2.isFinishing()) {
                    // Expects the JSON text of the string ok, including its quotes.
                    boolean ready = "\"ok\"".equals((String) value);
                    WebView view = webView;
                    if (ready) {
                        shell2.onPageFinished(view);
                    } else if (attempt < 25) {
                        shell2.pendingRunnable = new WebViewReadinessPoller(generation, attempt, 3, view, shell2);
                        shell2.mainHandler.postDelayed(shell2.pendingRunnable, 1000L);
                    }
                }
                return;
            }
            default: { // empty-content check: retry a few times before reporting a blank page
                MainActivity shell = activity;
                if (generation != shell.navigationId || shell.isNavigationBlocked || shell.isFinishing()) {
                    return;
                }
                String result = (String) value;
                // Only the exact quoted value empty counts as empty; any other result, including
                // null, treats the page as finished.
                boolean empty = "\"empty\"".equals(result);
                WebView view = webView;
                if (empty) {
                    if (attempt < 6) {
                        // Unlike the other modes, this one increments attempt itself. For example,
                        // starting at 0, six empty results schedule attempts 1 to 6, and the
                        // seventh empty result shows the error.
                        int next = attempt + 1;
                        Handler handler = shell.mainHandler;
                        Runnable pending = shell.pendingRunnable;
                        // Any earlier pending poller is cancelled first, so only one poll is
                        // queued.
                        if (pending != null) {
                            handler.removeCallbacks(pending);
                            shell.pendingRunnable = null;
                        }
                        WebViewReadinessPoller poller = new WebViewReadinessPoller(generation, next, view, shell);
                        shell.pendingRunnable = poller;
                        handler.postDelayed(poller, 600L);
                    } else {
                        shell.showLoadError(shell.getString(R.string.blank_content));
                    }
                    return;
                }
                shell.onPageFinished(view);
                return;
            }
        }
    }
}
