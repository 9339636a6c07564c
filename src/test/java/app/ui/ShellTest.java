/*
 * Checks the native shell around the web view: bottom tabs, app bar, pull-to-refresh, splash, deep
 * links, URL opening and navigation. Tabs and app bar are read back from their views after the
 * page configures them, and user actions are simulated with clicks and reflective access to
 * private listeners and views, after which the page is idled and its recorded events read. Loaded
 * URLs come from the web view's shadow, and the RecordingWebView shadow exposes evaluated scripts
 * with their callbacks so the test can answer a script as the page would.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.host.Page;
import app.host.RecordingWebView;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.spotyfa.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** Shell chrome from native_experience.json and the page's calls on it. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    @Test
    public void bottomTabsFromTheConfigLoadTheirPagesAndTellThePage() throws Exception {
        Page page = Page.start();
        BottomNavigationView tabs = page.activity.findViewById(R.id.app_native_tabs);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // The config yields two tabs, Search being the second.
        assertEquals(2, tabs.getMenu().size());
        assertEquals("Search", tabs.getMenu().getItem(1).getTitle().toString());

        int search = tabs.getMenu().getItem(1).getItemId();
        assertTrue(page.call("tabs.setSelected", new JSONObject().put("tabId", "search")).getBoolean("ok"));
        assertEquals(search, tabs.getSelectedItemId()); // the page's own choice is only highlighted
        assertEquals("https://musicapp.example", shadowOf(page.webView).getLastLoadedUrl());
        // No tabSelected event either, so the page is not told of a choice it made itself.
        assertTrue(page.events("tabSelected").isEmpty());
        tabs.findViewById(search).performClick(); // the user's tap loads the tab's page
        page.idle();
        // A real tap loads the tab's URL, the base plus /search, and reports that path in
        // tabSelected.
        assertEquals("https://musicapp.example/search", shadowOf(page.webView).getLastLoadedUrl());
        assertEquals("/search", page.events("tabSelected").get(0).getString("url"));

        page.call("tabs.setBadge", new JSONObject().put("tabId", "home").put("count", 3));
        int home = tabs.getMenu().getItem(0).getItemId();
        // The badge is addressed by tab id and shows the count given.
        assertEquals(3, tabs.getBadge(home).getNumber());
        page.call("tabs.clearBadge", new JSONObject().put("tabId", "home"));
        // Clearing removes the badge object, not just its number.
        assertEquals(null, tabs.getBadge(home));
    }

    @Test
    public void appBarShowsTitleAndActionsAndReportsTaps() throws Exception {
        Page page = Page.start();
        // The cart action has a badge but no title.
        JSONObject bar = new JSONObject("{\"title\":\"Library\",\"actions\":[{\"id\":\"share\",\"title\":\"Share\"},{\"id\":\"cart\",\"badge\":3}]}");
        assertTrue(page.call("appBar.configure", bar).getJSONObject("data").getBoolean("configured"));
        MaterialToolbar toolbar = page.activity.findViewById(R.id.app_native_toolbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals("Library", toolbar.getTitle().toString());
        // An action without a title shows its id with the badge count in parentheses.
        assertEquals("cart (3)", toolbar.getMenu().getItem(1).getTitle().toString());
        // Each menu item is fired as if tapped; events arrive in tap order after idling.
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(1).getItemId(), 0);
        page.idle();
        assertEquals("share", page.events("appBarAction").get(0).getString("action"));
        assertEquals("cart", page.events("appBarAction").get(1).getString("action"));
        page.call("navigation.setTitle", new JSONObject().put("title", "Songs"));
        assertEquals("Songs", toolbar.getTitle().toString());
        // Once the back button is visible, its private mNavButtonView is clicked through
        // reflection, and the tap reports as the back action.
        page.call("navigation.setBackButton", new JSONObject().put("visible", true));
        ((View) ReflectionHelpers.getField(toolbar, "mNavButtonView")).performClick();
        page.idle();
        assertEquals("back", page.events("appBarAction").get(2).getString("action"));
    }

    @Test
    public void pullToRefreshGoesToAListeningPageUntilItCompletes() throws Exception {
        Page page = Page.start();
        SwipeRefreshLayout refresh = page.activity.findViewById(R.id.app_native_refresh);
        // Sets the spinner as a pull would, then fires the private refresh listener directly.
        refresh.setRefreshing(true);
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(refresh, "mListener");
        listener.onRefresh();
        RecordingWebView web = Shadow.extract(page.webView);
        // The refresh first asks the page by script whether it listens; answering the last
        // script's callback with "true" lets the refresh event through.
        web.callbacks.get(web.scripts.size() - 1).onReceiveValue("true");
        page.idle();
        assertEquals(1, page.events("refresh").size());
        // The spinner stays until the page calls refresh.complete.
        assertTrue(refresh.isRefreshing());
        page.call("refresh.complete", null);
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void navigationOpenUrlSplashAndInitialDeepLink() throws Exception {
        // Launches with a VIEW intent carrying a deep link, which the page reads back as its
        // initial URL.
        Intent link = Page.launcher().setAction(Intent.ACTION_VIEW).setData(Uri.parse("https://musicapp.example/musicapp/song/7"));
        Page page = Page.start(link);
        assertEquals("https://musicapp.example/musicapp/song/7",
                page.call("deepLinks.getInitialUrl", null).getJSONObject("data").getString("url"));
        page.call("splash.hide", null);
        // Hiding the splash sets its view GONE.
        assertEquals(View.GONE, page.activity.findViewById(R.id.splash).getVisibility());

        page.tap();
        // tel: is allowed and leaves the app through ACTION_VIEW.
        page.call("openUrl", new JSONObject().put("url", "tel:123"));
        Intent opened = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("tel:123", opened.getDataString());

        page.call("navigation.push", new JSONObject().put("url", "https://musicapp.example/next"));
        // push loads the new URL in the same web view.
        assertEquals("https://musicapp.example/next", shadowOf(page.webView).getLastLoadedUrl());
        page.call("navigation.close", null);
        // close finishes the activity.
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void openUrlRefusesOtherSchemesAndUntappedCalls() throws Exception {
        Page page = Page.start();
        page.idleFor(3100);
        // Without a recent tap even an https URL is refused.
        assertEquals("USER_GESTURE_REQUIRED", DialogsTest.code(page.call("openUrl", new JSONObject().put("url", "https://a.b"))));
        page.tap();
        // javascript: is refused even with a tap.
        assertEquals("INVALID_ARGUMENT", DialogsTest.code(page.call("openUrl", new JSONObject().put("url", "javascript:alert(1)"))));
        assertEquals("INVALID_ARGUMENT", DialogsTest.code(page.call("tabs.setBadge", new JSONObject())));
        assertEquals("INVALID_ARGUMENT", DialogsTest.code(page.call("navigation.push", new JSONObject())));
    }
}
