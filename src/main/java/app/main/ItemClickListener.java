/*
 * Answers a dialog click through the stored target. Kind 0 sends an acknowledged flag through a
 * ResponseRelay, and any other kind reports the clicked position to a PluginResultHandler. Errors
 * raised while building or sending the reply are swallowed, so a click never throws.
 */
package app.main;

import android.content.DialogInterface;

import org.json.JSONObject;

import app.bridge.NativeResponse;

public final class ItemClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public ItemClickListener(int kind, Object target) { this.kind = kind; this.target = target; }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                ResponseRelay callback = (ResponseRelay) target;
                try {
                    JSONObject result = new JSONObject();
                    result.put("acknowledged", true);
                    callback.send(NativeResponse.success(result));
                } catch (Exception ignored) {}
                break;
            default:
                PluginResultHandler response = (PluginResultHandler) target;
                // For list items, which is the zero-based position; a dialog button would pass its
                // negative BUTTON_ constant instead.
                try { response.onResult(NativeResponse.success(new JSONObject().put("index", which))); } catch (Exception ignored) {}
                break;
        }
    }
}
