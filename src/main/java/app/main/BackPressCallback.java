package app.main;

import androidx.activity.OnBackPressedCallback;

/**
 * Back on the shell screen: the page gets a backButton event; then the saved-copy view steps back
 * through its history, the WebView goes back, and with no history left the activity closes.
 */
public final class BackPressCallback extends OnBackPressedCallback {
    public final MainActivity activity;
    public final int kind;

    public BackPressCallback(MainActivity activity, int kind) {
        super(true);
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void handleOnBackPressed() {
        if (activity.nativeController != null) {
            activity.nativeController.onBackPressed();
        }
        OfflinePageController controller = activity.webViewController;
        if (controller != null && controller.isShowing() && !controller.history.isEmpty()) {
            controller.skipHistory = true;
            controller.open(controller.history.removeLast());
            controller.skipHistory = false;
            return;
        }
        if (activity.webView.canGoBack()) {
            activity.webView.goBack();
            return;
        }
        activity.finish();
    }
}
