package app.main;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.OnBackPressedCallback;

/**
 * Back press on the in-app camera screen (kind 1). Preview mode has no capture to return, so
 * closing it is a result: RESULT_OK with "previewClosed", answered as {closed:true}. Every other
 * mode closes as cancelled.
 */
public final class BackCallback extends OnBackPressedCallback {
    public final AppNativeCameraActivity activity;
    public final int kind;

    public BackCallback(AppNativeCameraActivity activity, int kind) {
        super(true);
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void handleOnBackPressed() {
        if ("preview".equals(activity.mode)) {
            activity.setResult(Activity.RESULT_OK, new Intent().putExtra("previewClosed", true));
        } else {
            activity.setResult(AppNativeCameraActivity.RESULT_DEFAULT);
        }
        activity.finish();
    }
}
