package app.main;

/**
 * index picks the call: 0 evaluates the SDK, 1 handles a raw request, any other value a script. arg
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
                AppNativeController.evaluatePostedSdk(this.controller, this.arg);
                break;
            case 1:
                AppNativeController.handlePostedRequest(this.controller, this.arg);
                break;
            default:
                AppNativeController.evaluatePostedScript(this.controller, this.arg);
                break;
        }
    }
}
