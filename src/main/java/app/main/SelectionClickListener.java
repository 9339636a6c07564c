package app.main;

import android.view.View;

import org.json.JSONObject;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import app.bridge.NativeResponse;

/**
 * Each option carries its id and index. A click closes the dialog and then sends exactly one
 * response.
 */
public final class SelectionClickListener implements View.OnClickListener {
    public final BottomSheetDialog dialog;
    public final String selectionId;
    public final int selectionIndex;
    public final ResponseRelay responder;

    public SelectionClickListener(BottomSheetDialog dialog, String str, int i, ResponseRelay responseRelay) {
        this.dialog = dialog;
        this.selectionId = str;
        this.selectionIndex = i;
        this.responder = responseRelay;
    }

    @Override
    public final void onClick(View view) {
        final String str = this.selectionId;
        final int i = this.selectionIndex;
        final ResponseRelay responseRelay = this.responder;
        this.dialog.dismiss();
        try {
            JSONObject json = new JSONObject();
            json.put("id", str);
            json.put("index", i);
            responseRelay.send(NativeResponse.success(json));
        } catch (Exception selectionError) {
            responseRelay.send(NativeResponse.error("NATIVE_ERROR", "Could not complete the selection.", true));
        }
    }
}
