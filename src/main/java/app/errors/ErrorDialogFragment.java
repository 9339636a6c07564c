package app.errors;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.common.internal.Preconditions;

/**
 * Dialog fragment that shows a supplied dialog, or an empty alert dialog when none was set, and
 * forwards cancellation to an optional listener.
 */
public class ErrorDialogFragment extends DialogFragment {
    public Dialog dialog;
    public DialogInterface.OnCancelListener onCancelListener;
    public AlertDialog fallbackDialog;

    /**
     * Returns the supplied dialog when set. Otherwise clears showsDialog and builds one empty
     * AlertDialog from getContext(), keeping it so later calls get the same instance.
     */
    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog result = this.dialog;
        if (result == null) {
            setShowsDialog(false);
            if (this.fallbackDialog == null) {
                Context context = getContext();
                Preconditions.checkNotNull(context);
                this.fallbackDialog = new AlertDialog.Builder(context).create();
            }
            result = this.fallbackDialog;
        }
        return result;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // A null listener means cancellation is not forwarded.
        DialogInterface.OnCancelListener onCancelListener = this.onCancelListener;
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialogInterface);
        }
    }
}
