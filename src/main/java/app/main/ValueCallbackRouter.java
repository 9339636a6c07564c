/*
 * WebView ValueCallback that routes each received value by kind: 0 goes to
 * AppNativeShellCoordinator.onRefreshResult and any other kind to AppNativeController.onResult. A
 * value that is not a String throws ClassCastException.
 */
package app.main;

import android.webkit.ValueCallback;

public final class ValueCallbackRouter implements ValueCallback {
    public final int kind;
    public final Object target;

    public ValueCallbackRouter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onReceiveValue(Object value) {
        switch (kind) {
            case 0:
                AppNativeShellCoordinator.onRefreshResult((AppNativeShellCoordinator) target, (String) value);
                break;
            default:
                AppNativeController.onResult((AppNativeController) target, (String) value);
                break;
        }
    }
}
