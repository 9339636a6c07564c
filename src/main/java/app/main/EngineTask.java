package app.main;

/** Runs a bridge engine job of BackgroundTask (1 database start, 4 form enhancement, 5 offline sync). */
public final class EngineTask implements Runnable {
    public final BackgroundTask task;

    public EngineTask(int taskId, Object payload) {
        this.task = new BackgroundTask(taskId, payload);
    }

    @Override
    public void run() {
        task.run();
    }
}
