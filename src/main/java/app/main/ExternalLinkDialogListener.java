package app.main;

import android.content.DialogInterface;
import android.net.Uri;

/**
 * Buttons of the external-link question: choice 0 opens the link inside the app's WebView, any
 * other choice hands it to the browser.
 */
public final class ExternalLinkDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final Uri uri;
    public final int choice;

    public ExternalLinkDialogListener(MainActivity activity, Uri uri, int choice) {
        this.activity = activity;
        this.uri = uri;
        this.choice = choice;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (choice == 0) {
            activity.webView.loadUrl(uri.toString());
        } else {
            activity.openExternal(uri);
        }
    }
}
