/*
 * Runs the native chrome around the app's WebView: toolbar, bottom tabs, pull-to-refresh, error
 * panel and edge-to-edge insets, each gated by an experience flag from the config. attach() must
 * run first, because it finds the views that every later method null-checks and only then sets
 * shellAttached. User actions such as a tab tap, an app bar back or action press, or a pull are
 * sent to the page as named events through the emitter's controller. Public methods let other code
 * change the app bar, selected tab, badges and refresh state. Window insets are kept in lastInsets
 * and pushed into the page as CSS custom properties.
 */
package app.main;

import android.graphics.Color;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.spotyfa.app.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppNativeShellCoordinator {
  private final MainActivity activity;
  private final WebView webView;
  private final ExperienceConfig config;
  private final NativeCallbackMarker emitter;
  private View root;
  private View splash;
  private View errorPanel;
  private MaterialToolbar toolbar;
  private BottomNavigationView bottomNav;
  private SwipeRefreshLayout refreshLayout;
  private String selectedTabId;
  /**
   * Comes from the config at setup; combined with pullToRefreshSuppressed in
   * applyPullToRefreshEnabled.
   */
  private boolean pullToRefreshConfigured;
  private boolean pullToRefreshSuppressed;
  private boolean edgeToEdgeEnabled;
  private boolean nativeOfflineVisible;
  /**
   * Set only at the end of attach(); before then bottomTabSelected accepts any selection without
   * emitting or loading anything.
   */
  private boolean shellAttached;
  /**
   * Starts as NONE, so CSS pushed before the first insets pass sets every property to 0px.
   */
  private Insets lastInsets = Insets.NONE;

  /**
   * Tab id to its entry holding the tab URL, its menu id and its badge count; menuIdToTabId is the
   * reverse lookup used when a menu item is tapped.
   */
  private final Map<String, PendingRequest> tabsById = new HashMap<>();
  private final Map<Integer, String> menuIdToTabId = new HashMap<>();
  /**
   * One counter shared by bottom tabs and app bar actions and never reset, so every menu item gets
   * a fresh id, even across rebuilds.
   */
  private int nextMenuId = 0x70000001;

  public AppNativeShellCoordinator(
      MainActivity activity,
      WebView webView,
      ExperienceConfig config,
      NativeCallbackMarker emitter) {
    this.activity = activity;
    this.webView = webView;
    this.config = config;
    this.emitter = emitter;
  }

  /**
   * Views are looked up before any configure step, since each step returns early when its view is
   * missing.
   */
  public void attach() {
    root = activity.findViewById(R.id.app_native_root);
    toolbar = activity.findViewById(R.id.app_native_toolbar);
    bottomNav = activity.findViewById(R.id.app_native_tabs);
    refreshLayout = activity.findViewById(R.id.app_native_refresh);
    splash = activity.findViewById(R.id.splash);
    errorPanel = activity.findViewById(R.id.error_panel);

    edgeToEdgeEnabled = config.isExperienceEnabled("system.edgeToEdge");
    if (edgeToEdgeEnabled) {
      applyEdgeToEdge(true);
    }

    applyThemeColors();

    configureBottomTabsFromConfig();
    configurePullToRefresh();
    configureToolbarDefaults();

    shellAttached = true;
  }

  /**
   * Example: system bars bottom 48 and keyboard bottom 300 store a bottom of 300; the root gets
   * bottom padding 0 and a visible bottom nav gets 300. The insets are returned unconsumed, so
   * child views still receive them.
   */
  private WindowInsetsCompat onApplyInsets(View v, WindowInsetsCompat insets) {
    Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
    Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
    // The bottom edge follows the keyboard when it is taller than the system bars; the root keeps
    // a zero bottom padding and the bottom nav takes it instead.
    int bottom = Math.max(bars.bottom, ime.bottom);
    lastInsets = Insets.of(bars.left, bars.top, bars.right, bottom);
    v.setPadding(bars.left, bars.top, bars.right, 0);
    // A hidden bottom nav is not padded; configureBottomTabsFromConfig requests a new pass after
    // showing it.
    if (bottomNav != null && bottomNav.getVisibility() == View.VISIBLE) {
      bottomNav.setPadding(0, 0, 0, bottom);
    }
    applySafeAreaCss();
    return insets;
  }

  public Insets safeAreaInsets() {
    return lastInsets;
  }

  private void runSafeAreaScript(String script) {
    webView.evaluateJavascript(script, null);
  }

  public void applyEdgeToEdge(boolean enabled) {
    edgeToEdgeEnabled = enabled;
    // Enabled lets content draw behind the system bars. With no root yet, only this window flag
    // changes and no insets listener is installed.
    WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), !enabled);
    if (root == null) {
      return;
    }
    ViewCompat.setOnApplyWindowInsetsListener(root, this::onApplyInsets);
    // Asks for an immediate insets pass so the listener runs now rather than on the next insets
    // change.
    ViewCompat.requestApplyInsets(root);
  }

  /** Publishes the current insets to the page as CSS custom properties on the root element. */
  public void applySafeAreaCss() {
    if (webView == null) {
      return;
    }
    // CSS px = device px / density, truncated to whole pixels.
    float density = activity.getResources().getDisplayMetrics().density;
    // Example: a top inset of 72 px at density 2.75 gives 26.18, stored as 26.
    int top = (int) (lastInsets.top / density);
    int right = (int) (lastInsets.right / density);
    int bottom = (int) (lastInsets.bottom / density);
    int left = (int) (lastInsets.left / density);
    StringBuilder js = new StringBuilder("(function(){try{var r=document.documentElement;");
    js.append("r.style.setProperty('--safe-area-inset-top','").append(top).append("px');");
    js.append("r.style.setProperty('--safe-area-inset-right','").append(right).append("px');");
    js.append("r.style.setProperty('--safe-area-inset-bottom','").append(bottom).append("px');");
    js.append("r.style.setProperty('--safe-area-inset-left','").append(left).append("px');");
    // The top and bottom values are also set under app-specific names alongside the standard-named
    // ones.
    js.append("r.style.setProperty('--app-native-safe-area-top','").append(top).append("px');");
    js.append("r.style.setProperty('--app-native-safe-area-bottom','").append(bottom).append("px');");
    // Errors thrown while setting the properties are swallowed inside the page script.
    js.append("}catch(e){}})();");
    String script = js.toString();
    // Posting runs the script on the WebView's UI thread even when insets arrive from another call
    // path.
    webView.post(() -> runSafeAreaScript(script));
  }

  public void hideSplash() {
    // Only the activity is told; this class never changes the splash view's visibility here.
    activity.markContentShown();
  }

  private void applyThemeColors() {
    boolean dark = isDarkTheme();
    if (toolbar != null) {
      int bg = dark ? Color.parseColor("#121212") : Color.WHITE;
      int fg = dark ? Color.WHITE : Color.BLACK;
      toolbar.setBackgroundColor(bg);
      toolbar.setTitleTextColor(fg);
      toolbar.setSubtitleTextColor(fg);
    }
    if (bottomNav != null) {
      bottomNav.setBackgroundColor(dark ? Color.parseColor("#121212") : Color.WHITE);
    }

    applyRefreshColors();
  }

  private void applyRefreshColors() {
    if (refreshLayout == null) {
      return;
    }
    boolean dark = isDarkTheme();
    int spinnerColor = dark ? Color.parseColor("#BB86FC") : Color.parseColor("#6200EE");
    refreshLayout.setColorSchemeColors(spinnerColor);
    refreshLayout.setProgressBackgroundColorSchemeColor(dark ? Color.parseColor("#1E1E1E") : Color.WHITE);
  }

  private boolean isDarkTheme() {
    // Only the night bits of uiMode are compared, so "not night" and "undefined" both give the
    // light colors.
    return (activity.getResources().getConfiguration().uiMode
        & android.content.res.Configuration.UI_MODE_NIGHT_MASK)
        == android.content.res.Configuration.UI_MODE_NIGHT_YES;
  }

  /**
   * The bar stays hidden when the flag is off, when there are no items, or when every item is
   * skipped as invalid.
   */
  private void configureBottomTabsFromConfig() {
    if (bottomNav == null) {
      return;
    }

    if (!config.isExperienceEnabled("navigation.bottomTabs")) {
      bottomNav.setVisibility(View.GONE);
      return;
    }

    JSONObject bottomTabs = config.json.optJSONObject("bottomTabs");
    JSONArray items = bottomTabs == null ? null : bottomTabs.optJSONArray("items");
    if (items == null || items.length() == 0) {
      bottomNav.setVisibility(View.GONE);
      return;
    }

    // Clearing the menu and both maps first means a rerun rebuilds the tabs instead of adding
    // duplicates.
    bottomNav.getMenu().clear();
    tabsById.clear();
    menuIdToTabId.clear();
    boolean rtl = isRtl();

    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.optJSONObject(i);
      if (item == null) {
        continue;
      }

      String id = item.optString("id", "").trim();
      // The title falls back to the id, so {"id":"home"} is labelled "home"; an item with no id is
      // skipped.
      String label = item.optString("title", id).trim();
      String tabUrl = item.optString("url", "").trim();
      if (id.isEmpty() || label.isEmpty()) {
        continue;
      }

      int menuId = nextMenuId++;
      // In RTL the order is reversed: with 3 items, item 0 gets order 3 and item 2 gets order 1. A
      // repeated id adds another menu item, while tabsById keeps only the later entry.
      android.view.MenuItem menuItem = bottomNav.getMenu().add(
          Menu.NONE,
          menuId,
          rtl ? items.length() - i : i,
          label);
      int icon = mapIcon(item.optString("icon", "home"));
      if (icon != 0) {
        menuItem.setIcon(icon);
      }

      tabsById.put(id, new PendingRequest(tabUrl, menuId));
      menuIdToTabId.put(menuId, id);
    }

    if (tabsById.isEmpty()) {
      bottomNav.setVisibility(View.GONE);
      return;
    }

    bottomNav.setVisibility(View.VISIBLE);
    // Triggers a new insets pass now that the bar is visible, so it receives its bottom padding.
    ViewCompat.requestApplyInsets(root);
    bottomNav.setOnItemSelectedListener(this::bottomTabSelected);
  }

  private void configurePullToRefresh() {
    if (refreshLayout == null) {
      return;
    }

    pullToRefreshConfigured = config.isExperienceEnabled("interaction.pullToRefresh");
    applyRefreshColors();
    // Both distances are 120 dp converted to pixels, e.g. 330 px at density 2.75.
    refreshLayout.setDistanceToTriggerSync(dp(120));
    refreshLayout.setSlingshotDistance(dp(120));
    refreshLayout.setOnChildScrollUpCallback(this::canChildScrollUp);
    refreshLayout.setOnRefreshListener(this::onPullToRefresh);
    applyPullToRefreshEnabled();
  }

  /** The effective enable state, recomputed whenever either input changes. */
  private void applyPullToRefreshEnabled() {
    if (refreshLayout == null) {
      return;
    }
    // Example: configured true and suppressed true gives disabled, and any running spinner is
    // stopped.
    boolean enabled = pullToRefreshConfigured && !pullToRefreshSuppressed;
    refreshLayout.setEnabled(enabled);
    if (!enabled) {
      refreshLayout.setRefreshing(false);
    }
  }

  /** True while the page can still scroll up, so an overscroll inside it is not a refresh. */
  private boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
    if (webView == null) {
      return false;
    }
    OfflinePageController controller = activity.webViewController;
    // While the controller's page is showing, that view decides; otherwise the activity's WebView
    // does. canScrollVertically(-1) asks whether it can still scroll toward the top.
    View delegate = (controller != null && controller.isShowing())
        ? controller.pageView
        : activity.webView;
    return delegate.canScrollVertically(-1);
  }

  private void onPullToRefresh() {
    dispatchRefreshOrReload();
  }

  private void dispatchRefreshOrReload() {
    if (webView == null) {
      return;
    }
    // While the controller's page is showing, reload it natively instead of asking the site.
    OfflinePageController controller = activity.webViewController;
    if (controller != null && controller.isShowing()) {
      if (activity.webViewController.isShowing()) {
        // The controller's resolved URL is reloaded natively, and the spinner stops at once
        // instead of waiting for the page.
        activity.loadPage(activity.webViewController.resolvedUrl);
      } else {
        activity.loadHome();
      }
      completeRefresh();
      return;
    }
    // The callback gets the script's value as a JSON string, so it is "false" when the helper
    // function is absent.
    webView.evaluateJavascript(
        "typeof window.__AppNativeHasEventListener==='function' && window.__AppNativeHasEventListener('refresh')",
        this::onRefreshResult);
  }

  /** Hands the refresh to the page when it listens for it; otherwise reloads the WebView. */
  private void onRefreshResult(String result) {
    // Only the exact string "true" hands off; that path does not stop the spinner, and
    // completeRefresh() is public for that purpose.
    if ("true".equals(result)) {
      try {
        JSONObject payload = new JSONObject();
        ((WebRequestForwarder) emitter).controller.emit("refresh", payload);
      } catch (Exception ignored) {
        webView.reload();
        completeRefresh();
      }
    } else {
      webView.reload();
      completeRefresh();
    }
  }

  public void completeRefresh() {
    if (refreshLayout != null) {
      refreshLayout.setRefreshing(false);
    }
  }

  /**
   * Rounds to the nearest pixel rather than truncating.
   */
  private int dp(int value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  public void setPullToRefreshSuppressed(boolean suppressed) {
    pullToRefreshSuppressed = suppressed;
    applyPullToRefreshEnabled();
  }

  /**
   * Showing hides the WebView and splash. Hiding only hides the panel, and is skipped while the
   * activity is released or stopped. The flag is recorded either way, even when there is no panel.
   */
  public void showNativeOffline(boolean visible) {
    nativeOfflineVisible = visible;
    if (errorPanel == null) {
      return;
    }
    if (visible) {
      errorPanel.setVisibility(View.VISIBLE);
      if (webView != null) {
        webView.setVisibility(View.GONE);
      }
      if (splash != null) {
        splash.setVisibility(View.GONE);
      }
      return;
    }

    if (activity.isReleased || activity.isStopped) {
      return;
    }
    errorPanel.setVisibility(View.GONE);
  }

  /**
   * At attach the app bar ends up hidden whether the flag is on or off.
   */
  private void configureToolbarDefaults() {
    if (toolbar == null) {
      return;
    }

    if (!config.isExperienceEnabled("navigation.appBar")) {
      toolbar.setVisibility(View.GONE);
      return;
    }

    // The app bar stays hidden until configureAppBar() shows it.
    toolbar.setVisibility(View.GONE);
  }

  /**
   * Shown only with the flag on and a payload holding a title, a backButton key or an actions
   * array. Example: {"backButton":false} shows the bar with no navigation icon and the previous
   * title unchanged.
   */
  public void configureAppBar(JSONObject payload) {
    if (toolbar == null || payload == null) {
      return;
    }

    boolean enabled = config.isExperienceEnabled("navigation.appBar");
    boolean hasContent = payload.has("title") || payload.has("backButton") || payload.optJSONArray("actions") != null;
    boolean visible = enabled && hasContent;
    toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
    if (!visible) {
      return;
    }

    // Without a title key, the earlier title stays.
    if (payload.has("title")) {
      toolbar.setTitle(payload.optString("title", ""));
    }

    if (payload.optBoolean("backButton", false)) {
      toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
      toolbar.setNavigationOnClickListener(this::onAppBarBackClicked);
    } else {
      toolbar.setNavigationIcon(null);
      toolbar.setNavigationOnClickListener(null);
    }

    // Actions are rebuilt on every call, each with a new id from the shared counter.
    toolbar.getMenu().clear();
    JSONArray actions = payload.optJSONArray("actions");
    if (actions != null) {
      for (int i = 0; i < actions.length(); i++) {
        JSONObject action = actions.optJSONObject(i);
        if (action == null) {
          continue;
        }
        // The action id doubles as the item title, defaulting to "action-<index>"; a badge of 3 on
        // "cart" shows "cart (3)".
        String actionId = action.optString("id", "action-" + i);
        String title = actionId;
        int menuId = nextMenuId++;
        toolbar.getMenu().add(Menu.NONE, menuId, Menu.NONE, title).setShowAsAction(
            MenuItem.SHOW_AS_ACTION_IF_ROOM);
        int badge = action.optInt("badge", 0);
        int icon = mapIcon(action.optString("icon", ""));
        if (icon != 0) {
          toolbar.getMenu().findItem(menuId).setIcon(icon);
        }
        if (badge > 0) {
          toolbar.getMenu().findItem(menuId).setTitle(title + " (" + badge + ")");
        }
      }
    }

    toolbar.setOnMenuItemClickListener(this::onAppBarMenuItemClicked);
  }

  /**
   * Both happen: the page gets a "back" event, and the WebView also steps back when it has
   * history. An emit failure is swallowed.
   */
  private void onAppBarBackClicked(View v) {
    try {
      JSONObject payload = new JSONObject();
      payload.put("action", "back");
      ((WebRequestForwarder) emitter).controller.emit("appBarAction", payload);
    } catch (Exception ignored) {
    }
    if (webView.canGoBack()) {
      webView.goBack();
    }
  }

  private boolean onAppBarMenuItemClicked(MenuItem item) {
    String title = item.getTitle() == null ? "" : item.getTitle().toString();
    int idx = title.indexOf(" (");
    // Strips the badge suffix to recover the id, e.g. "cart (3)" gives "cart"; idx > 0 keeps a
    // title starting with " (" whole.
    String action = idx > 0 ? title.substring(0, idx) : title;
    try {
      JSONObject payload = new JSONObject();
      payload.put("action", action);
      ((WebRequestForwarder) emitter).controller.emit("appBarAction", payload);
    } catch (Exception ignored) {
    }
    // Always reports the click as handled, even when emitting failed.
    return true;
  }

  public void setSelectedTab(String tabId) {
    if (bottomNav == null || tabId == null || tabId.isEmpty()) {
      return;
    }

    // Unknown or not-yet-configured tab ids are ignored.
    PendingRequest tab = tabsById.get(tabId);
    if (tab == null) {
      return;
    }

    selectedTabId = tabId;
    for (Map.Entry<Integer, String> entry : menuIdToTabId.entrySet()) {
      if (tabId.equals(entry.getValue())) {
        // Only highlights the tab: with the listener off, the page gets no tabSelected and stays.
        bottomNav.setOnItemSelectedListener(null);
        bottomNav.setSelectedItemId(entry.getKey());
        bottomNav.setOnItemSelectedListener(this::bottomTabSelected);
        return;
      }
    }
  }

  public void setTabBadge(String tabId, int badgeCount) {
    PendingRequest tab = tabsById.get(tabId);
    if (tab == null) {
      return;
    }

    int menuId = tab.menuId;
    if (bottomNav != null) {
      // Negative counts clamp to 0 and remove the badge, e.g. -2 removes it while 5 shows 5.
      // Without a bottom nav the stored count is left unchanged.
      tab.badgeCount = Math.max(0, badgeCount);
      if (tab.badgeCount <= 0) {
        bottomNav.removeBadge(menuId);
        return;
      }

      BadgeDrawable badge = bottomNav.getOrCreateBadge(menuId);
      badge.setNumber(Math.max(0, tab.badgeCount));
      badge.setVisible(true);
    }
  }

  public void clearTabBadge(String tabId) {
    PendingRequest tab = tabsById.get(tabId);
    if (tab != null) {
      tab.badgeCount = 0;
      if (bottomNav != null) {
        bottomNav.removeBadge(tab.menuId);
      }
    }
  }

  /**
   * Returns "" for null, blank or "/", meaning no navigation. Absolute http or https URLs pass
   * through. A leading "/" replaces the path of the fixed base host, so "/library" becomes that
   * host plus "/library"; any other value is appended to the base as a path. Any parse error also
   * yields "".
   */
  private String resolveTabUrl(String url) {
    if (url == null) {
      return "";
    }

    String normalized = url.trim();
    if (normalized.isEmpty() || "/".equals(normalized)) {
      return "";
    }

    if (normalized.startsWith("https://") || normalized.startsWith("http://")) {
      return normalized;
    }

    try {
      Uri base = Uri.parse("https://musicapp.example");
      if (normalized.startsWith("/")) {
        return base.buildUpon().encodedPath(normalized).build().toString();
      }

      return Uri.parse("https://musicapp.example").buildUpon().appendEncodedPath(normalized).build().toString();
    } catch (Exception ignored) {
      return "";
    }
  }

  private boolean isRtl() {
    return activity.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
  }

  /**
   * Before attach the selection is accepted silently. An unknown menu id returns false, so the
   * item is not shown as selected. Otherwise the page gets "tabSelected" with the raw tab URL, and
   * the WebView also loads the resolved URL when it is non-empty.
   */
  private boolean bottomTabSelected(MenuItem item) {
    if (!shellAttached) {
      return true;
    }

    String targetTabId = menuIdToTabId.get(item.getItemId());
    if (targetTabId == null) {
      return false;
    }

    selectedTabId = targetTabId;
    PendingRequest tab = tabsById.get(targetTabId);
    try {
      JSONObject payload = new JSONObject();
      payload.put("id", targetTabId);
      payload.put("url", tab == null ? "" : tab.url);
      ((WebRequestForwarder) emitter).controller.emit("tabSelected", payload);
    } catch (Exception ignored) {
    }

    String url = resolveTabUrl(tab == null ? "" : tab.url);
    if (!url.isEmpty()) {
      webView.loadUrl(url);
    }
    return true;
  }

  /**
   * Names match case-insensitively using Locale.US, so lowercasing does not depend on the device
   * locale. Null gives 0 and unknown names give the info icon.
   */
  private static int mapIcon(String iconName) {
    if (iconName == null) {
      return 0;
    }

    switch (iconName.toLowerCase(Locale.US)) {
      case "home":
        return R.drawable.ic_m3_chip_checked_circle;
      case "search":
        return android.R.drawable.ic_menu_search;
      case "list":
      case "orders":
        return android.R.drawable.ic_menu_sort_by_size;
      case "cart":
      case "bag":
        return android.R.drawable.ic_menu_agenda;
      case "favorite":
      case "heart":
        return android.R.drawable.btn_star_big_on;
      case "profile":
      case "person":
        return android.R.drawable.ic_menu_myplaces;
      case "settings":
        return android.R.drawable.ic_menu_preferences;
      case "notifications":
        return android.R.drawable.ic_popup_reminder;
      default:
        return android.R.drawable.ic_menu_info_details;
    }
  }

  /**
   * Static forwarders, each passing its arguments to the same-named private instance method of the
   * given coordinator.
   */
  static WindowInsetsCompat onApplyInsets(AppNativeShellCoordinator coordinator, View v, WindowInsetsCompat insets) {
    return coordinator.onApplyInsets(v, insets);
  }

  static void runSafeAreaScript(AppNativeShellCoordinator coordinator, String script) {
    coordinator.runSafeAreaScript(script);
  }

  static boolean canChildScrollUp(AppNativeShellCoordinator coordinator, SwipeRefreshLayout parent, View child) {
    return coordinator.canChildScrollUp(parent, child);
  }

  static void onPullToRefresh(AppNativeShellCoordinator coordinator) {
    coordinator.onPullToRefresh();
  }

  static void onRefreshResult(AppNativeShellCoordinator coordinator, String result) {
    coordinator.onRefreshResult(result);
  }

  static void onAppBarBackClicked(AppNativeShellCoordinator coordinator, View v) {
    coordinator.onAppBarBackClicked(v);
  }

  static boolean onAppBarMenuItemClicked(AppNativeShellCoordinator coordinator, MenuItem item) {
    return coordinator.onAppBarMenuItemClicked(item);
  }

  static boolean bottomTabSelected(AppNativeShellCoordinator coordinator, MenuItem item) {
    return coordinator.bottomTabSelected(item);
  }
}
