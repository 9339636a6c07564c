package app.main;

/** Hands a licence state to the host on the main thread: LicenseStatusNotifier's work, under the name the licence code uses. */
public final class CallbackRunnable implements Runnable {
    public final LicenseStatusNotifier task;

    public CallbackRunnable(LicenseManager billing, CallbackArgument state, int kind) {
        this.task = new LicenseStatusNotifier(billing, state, kind);
    }

    @Override
    public void run() {
        task.run();
    }
}
