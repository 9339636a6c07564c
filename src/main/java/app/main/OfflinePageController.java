package app.main;

import android.webkit.WebView;

/**
 * The activity's offline page controller: the saved-copy view and its network watch of
 * NavigationHistory, under the name the shell and the bridge use.
 */
public final class OfflinePageController extends NavigationHistory
{
    public OfflinePageController(MainActivity activity, WebView mainView, HostFilter probe, StringConsumer sink, ActivityTask source)
    {
        super(activity, mainView, probe, sink, source);
    }
}
