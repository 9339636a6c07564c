/*
 * Runnable that probes or re-probes whether a WebView page has rendered, with the step chosen by
 * kind. Kinds 0 and 2 run a JavaScript check and hand the answer to WebViewRetryCallback. Kind 1
 * and all other values advance the attempt count and call back into the activity's check methods.
 * Probes are skipped once the activity's navigationId no longer matches the stored generation, so
 * checks from an earlier navigation stop; kind 0 also skips while navigation is blocked.
 */
package app.main;

public final class WebViewReadinessPoller implements Runnable {
    public final int kind;

    public final app.main.MainActivity activity;
    public final android.webkit.WebView view;

    /**
     * Navigation id captured when the check was scheduled, compared with activity.navigationId to
     * drop stale checks.
     */
    public final int generation;
    public final int attempt;
    public WebViewReadinessPoller(int generation, int attempt, int kind, android.webkit.WebView view, app.main.MainActivity activity) {
        this.kind = kind; this.activity = activity;
        this.view = view;
        this.generation = generation;
        this.attempt = attempt;
    }
    /**
     * Defaults kind to 0, the body-content probe.
     */
    public WebViewReadinessPoller(int generation, int attempt, android.webkit.WebView view, app.main.MainActivity activity) {
        this.kind = 0; this.activity = activity;
        this.generation = generation;
        this.view = view;
        this.attempt = attempt;
    }
    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Probe whether the page body has rendered any meaningful content.
                if (generation == activity.navigationId && !activity.isNavigationBlocked
                    && !activity.isFinishing()) {
                    // The script returns 'ok' when visible text with whitespace removed has at
                    // least 15 characters, or else when markup with whitespace removed reaches 60;
                    // otherwise, or on error, it returns 'empty'.
                    view.evaluateJavascript("(function(){try{var b=document.body;if(!b)return'empty';var t=(b.innerText||'').replace(/\\s+/g,'').trim();if(t.length>=15)return'ok';var h=(b.innerHTML||'').replace(/\\s+/g,'').trim();if(h.length<60)return'empty';return'ok';}catch(e){return'empty';}})()", new WebViewRetryCallback(generation, attempt, view, activity));
                }
                break;
            case 1: {
                int nextAttempt = attempt + 1; activity.checkPageRendered(view, generation, nextAttempt);
                break;
            }
            case 2: {
                int nextAttempt = attempt + 1;
                // Check whether the #root element has mounted a child, up to 8 attempts.
                if (generation == activity.navigationId &&
                    nextAttempt < 8 &&
                    !activity.isFinishing()) {
                    view.evaluateJavascript("!!(document.querySelector('#root') && document.querySelector('#root').firstElementChild)", new WebViewRetryCallback(generation, nextAttempt, 0, view, activity));
                }
                break;
            }
            default: {
                int nextAttempt = attempt + 1; activity.checkPageNotEmpty(view, generation, nextAttempt);
                break;
            }
        }
    }
}
