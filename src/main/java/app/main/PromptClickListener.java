/*
 * Handles a button of the update prompt dialog: kinds 0 and 1 apply the update, and any other kind
 * records a dismissal in the update checker's preferences.
 */
package app.main;

import android.content.DialogInterface;
import android.content.SharedPreferences;

public final class PromptClickListener implements DialogInterface.OnClickListener {
    public final int kind;

    public final app.main.MainActivity activity;
    public final app.main.UpdatePrompt prompt;
    public PromptClickListener(app.main.MainActivity activity, app.main.UpdatePrompt prompt, int kind) {
        this.kind = kind; this.activity = activity;
        this.prompt = prompt;
    }
    @Override
    public final void onClick(android.content.DialogInterface dialog, int which) {
        // The which argument is ignored, so the action comes only from the kind fixed at
        // construction.
        switch (kind) {
            case 0: activity.applyUpdate(prompt); break;
            case 1: activity.applyUpdate(prompt); break;
            // Dismiss this version's prompt for 24 hours.
            default: ((SharedPreferences) activity.updateChecker.prefs).edit().putInt("dismiss_version", prompt.version).putLong("dismiss_until", System.currentTimeMillis() + 24 * 3600000L).apply(); break;
        }
    }
}
