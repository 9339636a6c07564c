package app.host;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Host part, not app code: Android creates the manifest's content providers (here the start-up provider that
 * starts WorkManager) when the app's process starts, before any activity; Robolectric leaves that to the host.
 * Robolectric also starts a new application for every test in the same class loader, where the start-up library
 * and WorkManager would keep the previous test's instances, so those are forgotten first.
 */
public final class AppProcess {
    private AppProcess() {
    }

    public static void start() {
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
        Robolectric.setupContentProvider(InitializationProvider.class, "com.example.musicapp.androidx-startup");
    }
}
