package app.main;

import android.view.MenuItem;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import insets.InsetsListener;
import insets.WindowInsetsState;
import menu.MenuItemClickListener;
import navigation.ItemSelectedListener;
import refresh.ChildScrollCallback;
import refresh.RefreshListener;

/**
 * Forwards the shell's menu, navigation, insets and refresh callbacks to
 * AppNativeShellCoordinator.
 */
public final class ShellListener implements MenuItemClickListener, ItemSelectedListener, InsetsListener, ChildScrollCallback, RefreshListener {
    /**
     * Each callback is passed unchanged to the static method of the same coordinator, and its
     * return value is returned as is.
     */
    public final AppNativeShellCoordinator coordinator;

    public ShellListener(AppNativeShellCoordinator coordinator) {
        this.coordinator = coordinator;
    }

    @Override
    public boolean canChildScrollUp(SwipeRefreshLayout refreshLayout, View content) {
        return AppNativeShellCoordinator.canChildScrollUp(coordinator, refreshLayout, content);
    }

    @Override
    public boolean onMenuSelected(MenuItem item) {
        return AppNativeShellCoordinator.onAppBarMenuItemClicked(coordinator, item);
    }

    @Override
    public boolean onOptionsSelected(MenuItem item) {
        // Navigation item selection is handled as a bottom tab selection.
        return AppNativeShellCoordinator.bottomTabSelected(coordinator, item);
    }

    @Override
    public void onRefreshRequested() {
        AppNativeShellCoordinator.onPullToRefresh(coordinator);
    }

    @Override
    public WindowInsetsState onApplyWindowInsets(View oldInsets, WindowInsetsState shellLayout) {
        // The coordinator returns the insets state for this view.
        return AppNativeShellCoordinator.onApplyInsets(coordinator, oldInsets, shellLayout);
    }
}
