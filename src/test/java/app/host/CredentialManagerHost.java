package app.host;

import android.content.Context;
import android.credentials.ClearCredentialStateException;
import android.credentials.ClearCredentialStateRequest;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Host part, not app code: the device's credential service (Google account / Play services provider behind
 * android.credentials.CredentialManager), which Robolectric leaves silent. It answers a get with the credential
 * a test set (or NoCredential when none), records the requests, and clears state on request.
 */
@Implements(CredentialManager.class)
public class CredentialManagerHost {
    public static Credential credential;
    public static final List<GetCredentialRequest> requests = new ArrayList<>();
    public static int cleared;
    /** The data of the credential a create answers with (a passkey registration), or null: the user cancels. */
    public static android.os.Bundle created;

    @Resetter
    public static void reset() {
        credential = null;
        created = null;
        requests.clear();
        cleared = 0;
    }

    @Implementation
    protected void createCredential(Context context, android.credentials.CreateCredentialRequest request, CancellationSignal cancel,
            Executor executor, OutcomeReceiver<android.credentials.CreateCredentialResponse, android.credentials.CreateCredentialException> callback) {
        android.os.Bundle answer = created;
        executor.execute(() -> {
            if (answer == null) callback.onError(new android.credentials.CreateCredentialException(
                    android.credentials.CreateCredentialException.TYPE_USER_CANCELED, "cancelled"));
            else callback.onResult(new android.credentials.CreateCredentialResponse(answer));
        });
    }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancel, Executor executor,
            OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        requests.add(request);
        Credential answer = credential;
        executor.execute(() -> {
            if (answer == null) callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "none"));
            else callback.onResult(new GetCredentialResponse(answer));
        });
    }

    @Implementation
    protected void clearCredentialState(ClearCredentialStateRequest request, CancellationSignal cancel, Executor executor,
            OutcomeReceiver<Void, ClearCredentialStateException> callback) {
        cleared++;
        executor.execute(() -> callback.onResult(done()));
    }

    /** The Void value the service hands back (AndroidX's receiver takes it as non-null). */
    private static Void done() {
        try {
            java.lang.reflect.Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            field.setAccessible(true);
            return (Void) ((sun.misc.Unsafe) field.get(null)).allocateInstance(Void.class);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
