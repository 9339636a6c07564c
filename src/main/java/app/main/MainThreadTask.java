package app.main;

/** A task posted to the main thread, under the name BackgroundTask uses: ArgumentDispatchRunnable's work. */
public final class MainThreadTask implements Runnable {
    public final ArgumentDispatchRunnable task;

    public MainThreadTask(int kind, Object target, Object argument) {
        this.task = new ArgumentDispatchRunnable(kind, target, argument);
    }

    @Override
    public void run() {
        task.run();
    }
}
