/*
 * Clears the activity's isDialogShowing flag each time the dialog this listener is registered on
 * is dismissed, by any means.
 */
package app.main;

import android.content.DialogInterface;

public final class ActivityDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;

    public ActivityDismissListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        this.activity.isDialogShowing = false;
    }
}
