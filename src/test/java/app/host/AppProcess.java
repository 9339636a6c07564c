package app.host;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import app.main.CrashReportHandler;
import app.main.OtaBundleUpdater;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Host part, not app code: Android creates the manifest's content providers (here the start-up provider that
 * starts WorkManager) when the app's process starts, before any activity; Robolectric leaves that to the host.
 * Robolectric also starts a new application for every test in the same class loader, where the start-up library,
 * WorkManager, the app's bundle choice and its crash handler would keep the previous test's state, so that is forgotten first.
 */
public final class AppProcess {
    private AppProcess() {
    }

    private static Object started;

    /** Once per application: a second activity start in one test is the same process. */
    public static void start() {
        if (started == RuntimeEnvironment.getApplication()) {
            return;
        }
        started = RuntimeEnvironment.getApplication();
        try {
            for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
                Field field = WorkManagerImpl.class.getDeclaredField(name);
                field.setAccessible(true);
                WorkManagerImpl workManager = (WorkManagerImpl) field.get(null);
                // WorkHost may have set this test's own WorkManager already.
                if (workManager != null && workManager.getApplicationContext() != RuntimeEnvironment.getApplication()) {
                    field.set(null, null);
                }
            }
            Field initializer = AppInitializer.class.getDeclaredField("sInstance");
            initializer.setAccessible(true);
            initializer.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The app's own once-per-process choice of web bundle, and its crash handler.
        while (Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReportHandler) {
            Thread.setDefaultUncaughtExceptionHandler(((CrashReportHandler) Thread.getDefaultUncaughtExceptionHandler()).previousHandler);
        }
        OtaBundleUpdater.otaActive = false;
        OtaBundleUpdater.lastBundleDir = null;
        Robolectric.setupContentProvider(InitializationProvider.class, "com.example.musicapp.androidx-startup");
    }
}
