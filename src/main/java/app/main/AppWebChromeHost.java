/*
 * Keeps at most one of each kind of pending state: a file-chooser callback, a fullscreen view with
 * its callback, and a popup WebView. Each is cleared before it is answered or replaced, so no
 * callback is answered twice. release() settles all three when the host goes away. The static
 * helpers take the host or the JavaScript results as arguments, so the separate listener and
 * runnable classes can call them. Permission requests are posted to the activity's main handler
 * before they are decided.
 */
package app.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;

/**
 * The shell's WebChromeClient: file chooser through the activity's result launcher, JavaScript
 * alert/confirm/prompt dialogs, page permission requests, fullscreen video in the fullscreen
 * container, and popup windows whose first navigation is handed to the main WebView.
 */
public final class AppWebChromeHost extends WebChromeClient {
    public final MainActivity activity;
    public final WebView webView;
    public final FrameLayout fullscreenContainer;
    public final ProgressBar progressBar;
    /**
     * The page's pending chooser answer, or null when no chooser is open.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Set together with customViewCallback while a fullscreen view is shown; both are null
     * otherwise.
     */
    public View customView;
    public CustomViewCallback customViewCallback;
    /**
     * The only popup WebView, or null; onCreateWindow closes an older one before making a new one.
     */
    public WebView popup;

    public AppWebChromeHost(MainActivity activity, WebView webView, FrameLayout fullscreenContainer, ProgressBar progressBar) {
        this.activity = activity;
        this.webView = webView;
        this.fullscreenContainer = fullscreenContainer;
        this.progressBar = progressBar;
    }

    public static MainActivity activityOf(AppWebChromeHost host) {
        return host.activity;
    }

    /** Closes the popup WebView once its navigation has been handed on. */
    public static void closePopup(AppWebChromeHost host) {
        // The field is cleared before the view is destroyed, so a second call finds nothing to
        // close.
        WebView window = host.popup;
        host.popup = null;
        if (window != null) {
            // The view is detached from its parent before destroy(), so no destroyed view stays in
            // the layout.
            if (window.getParent() instanceof ViewGroup) {
                ((ViewGroup) window.getParent()).removeView(window);
            }
            window.stopLoading();
            window.destroy();
        }
    }

    /** The positive button confirms (a prompt with the typed text); any other button cancels. */
    public static void onDialogButtonClick(JsPromptResult prompt, JsResult result, DialogInterface dialog, int which) {
        // For alert and confirm, prompt is null and result is settled; onJsPrompt passes its
        // result as both, so prompts take the first branch.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (prompt != null) {
                // The EditText is found by the id onJsPrompt gives it; if it is not found, the
                // prompt confirms with "".
                EditText input = ((Dialog) dialog).findViewById(android.R.id.edit);
                prompt.confirm(input == null ? "" : input.getText().toString());
            } else {
                result.confirm();
            }
        } else {
            (prompt != null ? prompt : result).cancel();
        }
    }

    public static void onDialogCancel(JsPromptResult prompt, JsResult result, DialogInterface dialog) {
        (prompt != null ? prompt : result).cancel();
    }

    /**
     * Only https pages on allowed hosts get camera or microphone, and only when the app holds the
     * matching Android permission; everything else is denied.
     */
    public static void handlePermissionRequest(AppWebChromeHost host, PermissionRequest request) {
        MainActivity activity = host.activity;
        Uri origin = request.getOrigin();
        // The scheme check comes first: an http origin, even on an allowed host, is denied whole.
        if (origin == null || !"https".equalsIgnoreCase(origin.getScheme()) || !activity.isAllowedHost(origin.getHost())) {
            request.deny();
            return;
        }
        ArrayList<String> granted = new ArrayList<>();
        // Only video and audio capture can be granted. For example, a request for video and audio
        // with only CAMERA held grants just the video resource.
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                    && activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                granted.add(resource);
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                    && activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                granted.add(resource);
            }
        }
        // With nothing to grant, the request is denied rather than granted an empty list.
        if (granted.isEmpty()) {
            request.deny();
        } else {
            request.grant(granted.toArray(new String[0]));
        }
    }

    public void onChooserResult(int resultCode, Intent data) {
        // The callback is taken and cleared before it is called, so a nested or later call cannot
        // answer it again.
        ValueCallback<Uri[]> callback = filePathCallback;
        filePathCallback = null;
        if (callback != null) {
            callback.onReceiveValue(FileChooserParams.parseResult(resultCode, data));
        }
    }

    public void release() {
        // Each step is a no-op when its state is empty, so release() is safe to call at any time.
        onHideCustomView();
        onChooserResult(Activity.RESULT_CANCELED, null);
        closePopup(this);
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // A chooser still open is answered empty before the new one starts.
        onChooserResult(Activity.RESULT_CANCELED, null);
        filePathCallback = callback;
        try {
            activity.activityResultLauncher.launch(params.createIntent());
            // Returning true tells the WebView that the callback will be answered later.
            return true;
        } catch (ActivityNotFoundException e) {
            // With no app to handle the intent, the callback is dropped and false tells the
            // WebView the chooser was not shown.
            filePathCallback = null;
            return false;
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.ok, new ChoiceClickListener(0, null, result))
                .setOnCancelListener(new CancelListener(0, null, result)).show();
        // Returning true means the app shows the dialog itself, so the JsResult must be confirmed
        // or cancelled by one of the listeners.
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        new AlertDialog.Builder(activity).setMessage(message)
                .setPositiveButton(android.R.string.ok, new ChoiceClickListener(0, null, result))
                .setNegativeButton(android.R.string.cancel, new ChoiceClickListener(0, null, result))
                .setOnCancelListener(new CancelListener(0, null, result)).show();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        EditText input = new EditText(activity);
        // This id lets onDialogButtonClick find the text field in the shown dialog.
        input.setId(android.R.id.edit);
        input.setText(defaultValue);
        new AlertDialog.Builder(activity).setMessage(message).setView(input)
                .setPositiveButton(android.R.string.ok, new ChoiceClickListener(0, result, result))
                .setNegativeButton(android.R.string.cancel, new ChoiceClickListener(0, result, result))
                .setOnCancelListener(new CancelListener(0, result, result)).show();
        return true;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Posted rather than handled inline, so the decision runs on the activity's main handler.
        activity.mainHandler.post(new ArgumentDispatchRunnable(1, this, request));
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        // The host may be built without a progress bar.
        if (progressBar != null) {
            progressBar.setProgress(newProgress);
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second fullscreen request, or one with no container, is refused at once by calling its
        // callback.
        if (customView != null || fullscreenContainer == null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        fullscreenContainer.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fullscreenContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onHideCustomView() {
        // With no fullscreen view there is nothing to undo, so release() can always call this
        // method.
        if (customView == null) {
            return;
        }
        fullscreenContainer.removeView(customView);
        fullscreenContainer.setVisibility(View.GONE);
        customView = null;
        // Both fields are cleared before the callback runs, so a re-entrant hide returns early.
        CustomViewCallback callback = customViewCallback;
        customViewCallback = null;
        callback.onCustomViewHidden();
    }

    /** A popup gets a throwaway WebView; its first navigation goes to the main WebView or outside. */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Only one popup exists at a time; an earlier one is destroyed first.
        closePopup(this);
        popup = new WebView(activity);
        popup.setWebViewClient(new AppWebViewClient(0, this));
        // Attached but never shown, so the close the popup's client posts on it gets to run.
        popup.setVisibility(View.GONE);
        ((ViewGroup) webView.getParent()).addView(popup, 0, new ViewGroup.LayoutParams(0, 0));
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
        resultMsg.sendToTarget();
        return true;
    }
}
