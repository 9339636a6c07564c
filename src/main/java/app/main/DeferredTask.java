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
        // Kind 0 starts the scanner on a ScannerBridge. Any other kind treats target as q.i1_2 and
        // extra as c1.i_2.
        switch (this.kind) {
            case 0:
                ((ScannerBridge) this.target).startScanner(this.enabled, (PluginResultHandler) this.extra);
                break;
            default:
                final q.i1_2 control = (q.i1_2) this.target;
                final boolean enable = this.enabled;
                final c1.i_2 completer = (c1.i_2) this.extra;
                ((HashSet) control.a.b.b).remove(control.i);
                control.h = enable;
                // When inactive, the completer fails, but the new enable value has already been
                // recorded.
                if (control.c) {
                    final long v = control.a.v();
                    final q.g1_2 listener = new q.g1_2(control, v, completer);
                    control.i = listener;
                    control.a.l(listener);
                    break;
                }
                completer.d(new f2.c_2("Camera is not active."));
                break;
        }
    }
}
