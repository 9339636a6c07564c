package app.host;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.WorkManagerInitializer;
import androidx.work.impl.WorkManagerImpl;

import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part, not app code: on a device WorkManager starts once per process; Robolectric starts a new application
 * for every test in the same class loader, where WorkManager's one-time start would refuse the second time. This
 * forgets the previous test's instance before the app's own start-up provider initialises WorkManager again.
 */
@Implements(WorkManagerInitializer.class)
public class ShadowWorkManagerInitializer {
    @Implementation
    public WorkManager create(Context context) throws ReflectiveOperationException {
        for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            Field field = WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        WorkManager.initialize(context, new Configuration.Builder().build());
        return WorkManager.getInstance(context);
    }
}
