/*
 * Implements five shell callback interfaces in one object, covering toolbar menu clicks, bottom
 * navigation selection, window insets, pull-to-refresh scroll checks and refresh. Each method
 * passes the coordinator and its own arguments to the matching static method of
 * AppNativeShellCoordinator and returns that method's result unchanged.
 */
package app.main;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationBarView;

/**
 * Forwards the shell's menu, navigation, insets and refresh callbacks to
 * AppNativeShellCoordinator.
 */
public final class ShellListener implements Toolbar.OnMenuItemClickListener, NavigationBarView.OnItemSelectedListener, OnApplyWindowInsetsListener, SwipeRefreshLayout.OnChildScrollUpCallback, SwipeRefreshLayout.OnRefreshListener {
    public final AppNativeShellCoordinator coordinator;

    public ShellListener(AppNativeShellCoordinator coordinator) {
        this.coordinator = coordinator;
    }

    @Override
    public boolean canChildScrollUp(SwipeRefreshLayout refreshLayout, View content) {
        // SwipeRefreshLayout asks this before starting a pull; true means the content can still
        // scroll up, so the gesture scrolls instead of refreshing.
        return AppNativeShellCoordinator.canChildScrollUp(coordinator, refreshLayout, content);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The returned boolean tells the toolbar whether the click was handled.
        return AppNativeShellCoordinator.onAppBarMenuItemClicked(coordinator, item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Returning true shows the item as selected in the bottom bar; false leaves the selection
        // unchanged.
        return AppNativeShellCoordinator.bottomTabSelected(coordinator, item);
    }

    @Override
    public void onRefresh() {
        AppNativeShellCoordinator.onPullToRefresh(coordinator);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View insetsView, WindowInsetsCompat windowInsets) {
        // The returned insets are the ones the view system carries on with for this view.
        return AppNativeShellCoordinator.onApplyInsets(coordinator, insetsView, windowInsets);
    }
}
