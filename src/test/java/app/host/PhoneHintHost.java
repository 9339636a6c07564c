package app.host;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host part, not app code: Play services' Phone Number Hint (Identity's sign-in client), which has no service in a
 * JVM run. The hint intent opens an activity "phoneHint" that the test answers; the number is read from the
 * result's extra "number". Needs instrumentedPackages "com.google.android.gms.auth.api.identity".
 */
@Implements(Identity.class)
public class PhoneHintHost {
    public static final String ACTION = "phoneHint";

    @Implementation
    protected static SignInClient getSignInClient(Activity activity) {
        return client(activity);
    }

    @Implementation
    protected static SignInClient getSignInClient(Context context) {
        return client(context);
    }

    private static SignInClient client(Context context) {
        return (SignInClient) Proxy.newProxyInstance(SignInClient.class.getClassLoader(), new Class<?>[] {SignInClient.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getPhoneNumberHintIntent":
                            return Tasks.forResult(PendingIntent.getActivity(context, 0, new Intent(ACTION), PendingIntent.FLAG_IMMUTABLE));
                        case "getPhoneNumberFromIntent":
                            return ((Intent) args[0]).getStringExtra("number");
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
