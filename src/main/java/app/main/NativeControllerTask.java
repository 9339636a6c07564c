package app.main;

/**
 * index picks the dispatch: 0 is primary, 1 is secondary, and any other value is the default. arg
 * is passed through unchanged.
 */
public final class NativeControllerTask implements Runnable {
    public final int index;
    public final AppNativeController controller;
    public final String arg;

    public NativeControllerTask(AppNativeController controller, String arg, int index) {
        this.index = index;
        this.controller = controller;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (index) {
            case 0:
                AppNativeController.dispatchPrimary(this.controller, this.arg);
                break;
            case 1:
                AppNativeController.dispatchSecondary(this.controller, this.arg);
                break;
            default:
                AppNativeController.dispatchDefault(this.controller, this.arg);
                break;
        }
    }
}
