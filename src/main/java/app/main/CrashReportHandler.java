/*
 * Saves a small crash summary, then passes the exception on to the handler that was installed
 * before it. Nothing is written unless the private "appbuilder_diagnostics" preferences hold
 * consent set to true. Each report overwrites the single "lastCrash" entry.
 */
package app.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.json.JSONObject;

public final class CrashReportHandler implements Thread.UncaughtExceptionHandler {
    public final Context context;
    public final Thread.UncaughtExceptionHandler previousHandler;

    public CrashReportHandler(Context context, Thread.UncaughtExceptionHandler previousHandler) {
        this.context = context;
        this.previousHandler = previousHandler;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable throwable) {
        try {
            SharedPreferences diagnostics = context.getSharedPreferences(
                    "appbuilder_diagnostics",
                    Context.MODE_PRIVATE);
            // Consent defaults to false, so a missing key means nothing is stored.
            if (diagnostics.getBoolean("consent", false)) {
                String threadName = thread == null ? "" : thread.getName();
                String exceptionName = throwable == null
                        ? "unknown"
                        : throwable.getClass().getName();
                // Text lengths are capped at 80 characters for the thread name and 160 for the
                // class name. A null thread gives an empty name and a null throwable gives
                // "unknown". mainThread compares thread identity with the main looper's thread.
                JSONObject report = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("thread", threadName.substring(
                                0,
                                Math.min(80, threadName.length())))
                        .put("mainThread", thread == Looper.getMainLooper().getThread())
                        .put("exceptionType", exceptionName.substring(
                                0,
                                Math.min(160, exceptionName.length())));
                // commit writes synchronously, so the entry is stored before the process dies;
                // apply would not promise that.
                diagnostics.edit().putString("lastCrash", report.toString()).commit();
            }
        } catch (Exception ignored) {
            // Crash reporting must never hinder the platform's default handler.
        }
        // This runs after recording, even when recording threw, so the usual crash behaviour still
        // follows.
        if (previousHandler != null) previousHandler.uncaughtException(thread, throwable);
    }
}
