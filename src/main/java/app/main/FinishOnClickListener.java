/*
 * Dialog click listener that finishes the owner's host, cast to MainActivity, whichever button was
 * pressed.
 */
package app.main;

import android.content.DialogInterface;

/**
 * Dialog button listener that finishes the main activity.
 */
public final class FinishOnClickListener
        implements DialogInterface.OnClickListener {
    public final int kind;
    public final ActivityDialogs owner;
    public FinishOnClickListener(ActivityDialogs owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }
    
@Override
    public final void onClick(DialogInterface dialog, int which) {
        // Both kinds take the same action, so kind does not change the outcome.
        switch (this.kind) {
            case 0: {
                ((MainActivity) this.owner.host).finish();
                break;
            }
            default: {
                ((MainActivity) this.owner.host).finish();
                break;
            }
        }
    }
}
