/*
 * Receives media picker results for a MediaPickerSession. Kind 0 handles a single Uri and any
 * other kind a list of Uris. Both take and clear the session's pending CredentialCallback before
 * answering, so each pending request gets at most one reply and results arriving with nothing
 * pending are dropped. Chosen items are described through session.mediaReader; an empty selection
 * is reported as USER_CANCELLED.
 */
package app.main;

import android.net.Uri;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.bridge.NativeResponse;

public final class ResultCallback implements androidx.activity.result.ActivityResultCallback {

    public final int kind;
    public final MediaPickerSession session;

    public ResultCallback(MediaPickerSession mediaPickerSession, int n) {
        this.kind = n;
        this.session = mediaPickerSession;
    }

    @Override
    public final void onActivityResult(Object object) {
        switch (this.kind) {
            case 0: {
                Uri uri = (Uri) object;
                MediaPickerSession mediaPickerSession = this.session;
                CredentialCallback pendingCallback = (CredentialCallback) mediaPickerSession.pending;
                // Cleared before replying so that a second result cannot answer the same request
                // again.
                mediaPickerSession.pending = null;
                if (pendingCallback != null) {
                    PluginResultHandler callback = pendingCallback.callback;
                    if (uri == null) {
                        callback.onResult(NativeResponse.error("USER_CANCELLED", "No media was selected.", true));
                    } else {
                        callback.onResult(NativeResponse.success(mediaPickerSession.mediaReader.describe(uri)));
                    }
                }
                return;
            }
            default: {
                List list = (List) object;
                MediaPickerSession mediaPickerSession = this.session;
                CredentialCallback pendingCallback = (CredentialCallback) mediaPickerSession.pending;
                mediaPickerSession.pending = null;
                if (pendingCallback != null) {
                    PluginResultHandler callback = pendingCallback.callback;
                    // A null or empty list is reported as cancellation, the same as no selection.
                    if (list != null && !list.isEmpty()) {
                        try {
                            JSONArray items = new JSONArray();
                            for (Uri uri : (List<Uri>) list) {
                                // Null entries are skipped, so a list holding only nulls succeeds
                                // with an empty items array rather than a cancellation.
                                if (uri != null) {
                                    items.put(mediaPickerSession.mediaReader.describe(uri));
                                }
                            }
                            callback.onResult(NativeResponse.success(new JSONObject().put("items", items)));
                        } catch (Exception e) {
                            // A failure describing any one item fails the whole batch, and no
                            // partial list is returned.
                            callback.onResult(NativeResponse.error("NATIVE_ERROR", "Selected media could not be opened.", true));
                        }
                    } else {
                        callback.onResult(NativeResponse.error("USER_CANCELLED", "No media was selected.", true));
                    }
                }
                return;
            }
        }
    }
}
