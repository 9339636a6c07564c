package app.main;

import java.util.HashSet;

public final class DeferredTask implements Runnable {
    public final int kind;
    public final Object target;
    public final boolean enabled;
    public final Object extra;

    public DeferredTask(final int kind, final Object target, final Object extra, final boolean enabled) {
        this.kind = kind;
        this.target = target;
        this.enabled = enabled;
        this.extra = extra;
    }

    @Override
    public final void run() {
        // Kind 0 starts the scanner on a ScannerBridge. Any other kind treats extra as a
        // CallbackToFutureAdapter.Completer and fails it.
        switch (this.kind) {
            case 0:
                ((ScannerBridge) this.target).startScanner(this.enabled, (PluginResultHandler) this.extra);
                break;
            default:
                // The camera's focus control behind this kind is internal to CameraX and has no
                // public form, so the request always fails as if the camera were inactive.
                final boolean enable = this.enabled;
                final androidx.concurrent.futures.CallbackToFutureAdapter.Completer completer = (androidx.concurrent.futures.CallbackToFutureAdapter.Completer) this.extra;
                // When inactive, the completer fails, but the new enable value has already been
                // recorded.
                completer.setException(new androidx.camera.core.CameraControl.OperationCanceledException("Camera is not active."));
                break;
        }
    }
}
