package support;

import app.main.BackgroundTask;

import java.util.concurrent.ExecutorService;

/**
 * Holds the app-update checker's parts, filled in by MainActivity: a worker executor, the main
 * thread handler, the AppHostCallbacks that apply a result and the appbuilder_update_v1 prefs.
 */
public final class PreferencesHolder {
    public Object executor;
    public Object handler;
    public Object callbacks;
    public Object prefs;

    /** Queues a version check (BackgroundTask 8); its result reaches callbacks on the main thread. */
    public void refresh() {
        ((ExecutorService) executor).execute(new BackgroundTask(8, this));
    }
}
