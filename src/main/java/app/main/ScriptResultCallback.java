package app.main;

import android.webkit.ValueCallback;

import com.spotyfa.app.R;

public final class ScriptResultCallback implements ValueCallback<String> {
    public final MainActivity activity;
    public final int generation;

    public ScriptResultCallback(MainActivity activity, int generation) {
        this.activity = activity;
        this.generation = generation;
    }

    @Override
    public final void onReceiveValue(String value) {
        if (generation != activity.navigationId || activity.isNavigationBlocked
                || activity.isFinishing()) {
            return;
        }
        if ("\"ok\"".equals(value)) {
            activity.onPageFinished(activity.webView);
            return;
        }
        String url = activity.webView.getUrl();
        if (!activity.isOnline() && activity.webViewController.isHandledUrl(url)) {
            if (activity.tryOfflineFallback(url)) return;
        }
        activity.showLoadError(activity.getString(R.string.load_timeout));
    }
}
