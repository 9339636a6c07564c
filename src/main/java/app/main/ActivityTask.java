/*
 * Runs one of three actions on a MainActivity, picked by index: 0 re-enables the retry button, 1
 * checks whether the loaded page shows any content, and any other value shows the
 * offline-copy-unavailable error.
 */
package app.main;

import com.spotyfa.app.R;

public final class ActivityTask implements Runnable {
    public final int index;
    public final MainActivity activity;

    public ActivityTask(MainActivity activity, int index) {
        this.index = index;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int i = index;
        MainActivity activity = this.activity;
        switch (i) {
            case 0:
                activity.retryButton.setEnabled(true);
                break;
            case 1:
                // The page check is skipped while the activity is stopped or navigation is
                // blocked; the current navigationId goes to ScriptResultCallback along with the
                // script result.
                if (!activity.isStopped && !activity.isNavigationBlocked) {
                    int activeId = activity.navigationId;
                    // The script gives 'ok' when the body text has at least 15 characters after
                    // whitespace is removed, or failing that when the HTML has at least 60; a
                    // missing body, shorter content or a thrown error gives 'empty'.
                    activity.webView.evaluateJavascript("(function(){try{var b=document.body;if(!b)return'empty';var t=(b.innerText||'').replace(/\\s+/g,'').trim();if(t.length>=15)return'ok';var h=(b.innerHTML||'').replace(/\\s+/g,'').trim();if(h.length<60)return'empty';return'ok';}catch(e){return'empty';}})()", new ScriptResultCallback(activity, activeId));
                }
                break;
            default:
                activity.showError(activity.getString(R.string.offline_copy_unavailable));
                break;
        }
    }
}
