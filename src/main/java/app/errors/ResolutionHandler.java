/*
 * The handler runs messages on the looper chosen at construction. For message 1 it wraps the
 * resolution intent for the four resolvable statuses in a PendingIntent and posts the error
 * notification. Any other status does nothing.
 */
package app.errors;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.internal.base.zau;

/**
 * On message 1, checks Google Play services and shows an error notification for resolvable
 * results.
 */
public final class ResolutionHandler extends zau {
    public final Context context;
    public final GoogleApiAvailability availability;

    public ResolutionHandler(GoogleApiAvailability availability, Context context) {
        // Uses the calling thread's looper when it has one, otherwise the main looper, so the
        // handler can be built on a thread without a looper.
        super(Looper.myLooper() == null ? Looper.getMainLooper() : Looper.myLooper());
        this.availability = availability;
        // Keeps the application context, so the handler holds no activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public final void handleMessage(Message message) {
        int what = message.what;
        if (what != 1) {
            StringBuilder sb = new StringBuilder("Don't know how to handle this message: ");
            sb.append(what);
            Log.w("GoogleApiAvailability", sb.toString());
            return;
        }
        GoogleApiAvailability availability = this.availability;
        Context context = this.context;
        int status = availability.isGooglePlayServicesAvailable(context, GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        // Only these four statuses lead to a notification; success and every other code are
        // ignored.
        if (status == ConnectionResult.SERVICE_MISSING || status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || status == ConnectionResult.SERVICE_DISABLED || status == ConnectionResult.SERVICE_INVALID) {
            Intent intent = availability.getErrorResolutionIntent(context, status, "n");
            // A null resolution intent still posts the notification, with no PendingIntent
            // attached. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
            // refreshes its extras, and FLAG_IMMUTABLE gives the explicit mutability flag newer
            // Android versions require.
            PendingIntent activity = intent == null ? null : PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            availability.showErrorNotification(context, new ConnectionResult(status, activity));
        }
    }
}
