package app.main;

/** A task posted to the main thread, under the name BackgroundTask uses: DispatchRunnable2's work. */
public final class MainThreadTask implements Runnable {
    public final DispatchRunnable2 task;

    public MainThreadTask(int kind, Object target, Object argument) {
        this.task = new DispatchRunnable2(kind, target, argument);
    }

    @Override
    public void run() {
        task.run();
    }
}
