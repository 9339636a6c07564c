/*
 * Serves bridge requests whose method starts with ui., haptics. or screen. by showing dialogs,
 * toasts, a loading dialog and vibrations, and by changing window flags on the MainActivity.
 * handle dispatches on the full method string, and each branch answers the responder with
 * NativeResponse.ok or an error code such as INVALID_ARGUMENT. The only state kept is
 * loadingDialog, which showLoading replaces and dismissLoading clears. Action-sheet and confirm
 * requests are answered later, from the dialog's listeners, not before handle returns.
 */
package app.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.spotyfa.app.R;

import app.bridge.NativeResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Owns native UI: dialogs, toasts, progress, haptics and lightweight screen state. */
public final class UiHostHandler implements NativeCapabilityHandler {
    public final MainActivity activity;
    /**
     * The loading dialog now on screen, or null; at most one is held, because showLoading
     * dismisses the previous one first.
     */
    public AlertDialog loadingDialog;

    public UiHostHandler(MainActivity activity) { this.activity = activity; }

    @Override
    public boolean canHandle(String method) {
        // The match is on prefix only, so a name such as ui.unknown is accepted here and then
        // answered with CAPABILITY_UNAVAILABLE by handle's default branch.
        return method.startsWith("ui.") || method.startsWith("haptics.") || method.startsWith("screen.");
    }

    @Override
    public void handle(RpcRequest request, PluginResultHandler responder) throws JSONException {
        switch (request.method) {
            case "ui.toast" -> toast(request.payload, responder);
            case "ui.actionSheet" -> actionSheet(request.payload, responder);
            case "ui.confirm" -> confirm(request.payload, responder);
            case "ui.loading.show" -> showLoading(request.payload, responder);
            case "ui.loading.hide" -> {
                dismissLoading();
                responder.onResult(NativeResponse.ok(new JSONObject().put("hidden", true)));
            }
            // The six preset haptic methods share vibrate and reply played true even on a device
            // without a vibrator, because vibrate then returns without doing anything.
            case "haptics.light", "haptics.medium", "haptics.heavy", "haptics.success", "haptics.warning", "haptics.error" -> {
                vibrate(request.method);
                responder.onResult(NativeResponse.ok(new JSONObject().put("played", true)));
            }
            case "haptics.custom" -> customHaptics(request.payload, responder);
            case "screen.keepAwake" -> keepAwake(request.payload, responder);
            case "screen.fullscreen" -> fullscreen(request.payload, responder);
            case "screen.orientation" -> orientation(request.payload, responder);
            default -> responder.onResult(NativeResponse.error("CAPABILITY_UNAVAILABLE", "This native method is not available.", true));
        }
    }

    private void toast(JSONObject payload, PluginResultHandler responder) throws JSONException {
        // A missing or whitespace-only message is rejected before any toast is made.
        String message = payload.optString("message", "").trim();
        if (message.isEmpty()) {
            responder.onResult(NativeResponse.error("INVALID_ARGUMENT", "A toast message is required.", true));
            return;
        }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        responder.onResult(NativeResponse.ok(new JSONObject().put("shown", true)));
    }

    private void actionSheet(JSONObject payload, PluginResultHandler responder) throws JSONException {
        JSONArray actions = payload.optJSONArray("actions");
        if (actions == null || actions.length() == 0) {
            responder.onResult(NativeResponse.error("INVALID_ARGUMENT", "At least one action is required.", true));
            return;
        }
        CharSequence[] labels = new CharSequence[actions.length()];
        // Labels are taken from the actions array by position; entries that are not strings are
        // converted to text.
        for (int i = 0; i < actions.length(); i++) labels[i] = actions.optString(i);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(payload.optString("title", null))
            .setItems(labels, (dialog, which) -> {
                try { responder.onResult(NativeResponse.ok(new JSONObject().put("action", which))); }
                catch (JSONException ignored) {}
            })
            .setOnCancelListener(dialog -> {
                try { responder.onResult(NativeResponse.ok(new JSONObject().put("cancelled", true))); }
                catch (JSONException ignored) {}
            });
        // Nothing is sent here; the responder is answered only from the item listener or the
        // cancel listener.
        builder.show();
    }

    /**
     * The title defaults to the app name and the buttons to the platform OK and Cancel labels; OK
     * answers confirmed true, while Cancel or a dialog cancel answers false.
     */
    public void confirm(JSONObject payload, JsonConsumer responder) {
        String message = payload.optString("message", "").trim();
        if (message.isEmpty()) {
            responder.onResult(NativeResponse.error("INVALID_ARGUMENT", "A confirm message is required.", true));
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setTitle(payload.optString("title", activity.getString(R.string.app_name)))
            .setMessage(message)
            .setPositiveButton(payload.optString("okLabel", activity.getString(android.R.string.ok)), (dialog, which) -> respondConfirmed(responder, true))
            .setNegativeButton(payload.optString("cancelLabel", activity.getString(android.R.string.cancel)), (dialog, which) -> respondConfirmed(responder, false))
            .setOnCancelListener(dialog -> respondConfirmed(responder, false));
        builder.show();
    }

    private void showLoading(JSONObject payload, JsonConsumer responder) throws JSONException {
        String message = payload.optString("message");
        // Any loading dialog already shown is dismissed first, so a repeated show does not leave
        // an earlier one on screen with no reference to it.
        dismissLoading();
        ProgressBar progressBar = new ProgressBar(activity);
        FrameLayout container = new FrameLayout(activity);
        // 24 dp converted to pixels and truncated, e.g. 72 px at density 3.0.
        int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
        container.setPadding(padding, padding, padding, padding);
        container.addView(progressBar, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ));
        AlertDialog.Builder loadingBuilder = new AlertDialog.Builder(activity)
            .setView(container)
            .setCancelable(false);
        // The message is set only when it has non-blank text.
        if (message != null && !message.trim().isEmpty()) loadingBuilder.setMessage(message.trim());
        loadingDialog = loadingBuilder.create();
        loadingDialog.show();
        responder.onResult(NativeResponse.ok(new JSONObject().put("shown", true)));
    }

    /**
     * Does nothing when no dialog is held; clearing the field makes later calls skip the dismiss.
     */
    public void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void vibrate(String method) {
        Vibrator vibrator = null;
        // API 31 and later reach the vibrator through VibratorManager; earlier releases get it
        // from VIBRATOR_SERVICE directly.
        if (Build.VERSION.SDK_INT >= 31) {
            VibratorManager manager = (VibratorManager) activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            vibrator = manager == null ? null : manager.getDefaultVibrator();
        } else {
            vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        }
        if (vibrator == null || !vibrator.hasVibrator()) return;
        // heavy and error vibrate for 40 ms, medium and success for 24 ms, and light and warning
        // fall through to 12 ms.
        long duration = "haptics.heavy".equals(method) || "haptics.error".equals(method) ? 40L
            : "haptics.medium".equals(method) || "haptics.success".equals(method) ? 24L : 12L;
        // From API 26 a one-shot VibrationEffect at default amplitude is used; older releases take
        // the plain duration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(duration);
        }
    }

    private void customHaptics(JSONObject payload, PluginResultHandler responder) throws JSONException {
        JSONArray pattern = payload.optJSONArray("pattern");
        // The pattern must hold 1 to 32 entries, and each entry must be 1 to 10000 ms; a
        // non-numeric entry reads as -1 and is rejected.
        if (pattern == null || pattern.length() == 0 || pattern.length() > 32) {
            responder.onResult(NativeResponse.error("INVALID_ARGUMENT", "A haptic pattern with 1 to 32 durations is required.", true));
            return;
        }
        long[] durations = new long[pattern.length()];
        // Checking stops at the first bad entry, so nothing vibrates unless every entry passes.
        for (int i = 0; i < pattern.length(); i++) {
            long duration = pattern.optLong(i, -1L);
            if (duration < 1L || duration > 10000L) {
                responder.onResult(NativeResponse.error("INVALID_ARGUMENT", "Each haptic duration must be between 1 and 10000 milliseconds.", true));
                return;
            }
            durations[i] = duration;
        }
        Vibrator vibrator = null;
        if (Build.VERSION.SDK_INT >= 31) {
            VibratorManager manager = (VibratorManager) activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            if (manager != null) vibrator = manager.getDefaultVibrator();
        } else {
            vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        }
        // Unlike the preset haptics, a device without a vibrator is reported here as
        // NOT_AVAILABLE.
        if (vibrator == null || !vibrator.hasVibrator()) {
            responder.onResult(NativeResponse.error("NOT_AVAILABLE", "Haptics are not available on this device.", true));
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Repeat index -1 plays the waveform once. Entries alternate between off and on,
            // starting with off, e.g. [0, 50, 100, 50] vibrates 50 ms, pauses 100 ms, then
            // vibrates 50 ms.
            vibrator.vibrate(VibrationEffect.createWaveform(durations, -1));
        } else {
            vibrator.vibrate(durations, -1);
        }
        responder.onResult(NativeResponse.ok(new JSONObject().put("played", true)));
    }

    private void keepAwake(JSONObject payload, PluginResultHandler responder) throws JSONException {
        // enabled defaults to true, so an empty payload keeps the screen on; the flag is set on
        // this activity's window.
        boolean enabled = payload.optBoolean("enabled", true);
        if (enabled) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        responder.onResult(NativeResponse.ok(new JSONObject().put("enabled", enabled)));
    }

    private void fullscreen(JSONObject payload, PluginResultHandler responder) throws JSONException {
        boolean enabled = payload.optBoolean("enabled", true);
        Window window = activity.getWindow();
        View decorView = activity.getWindow().getDecorView();
        int sdk = Build.VERSION.SDK_INT;
        WindowInsetsControllerCompat controller;
        // Every branch builds the same WindowInsetsControllerCompat, so the result does not depend
        // on the SDK level.
        if (sdk >= 35) {
            controller = new WindowInsetsControllerCompat(window, decorView);
        } else if (sdk >= 30) {
            controller = new WindowInsetsControllerCompat(window, decorView);
        } else if (sdk >= 26) {
            controller = new WindowInsetsControllerCompat(window, decorView);
        } else {
            controller = new WindowInsetsControllerCompat(window, decorView);
        }
        // Status and navigation bars are hidden or shown together; as in keepAwake, enabled
        // defaults to true.
        if (enabled) controller.hide(WindowInsetsCompat.Type.systemBars());
        else controller.show(WindowInsetsCompat.Type.systemBars());
        responder.onResult(NativeResponse.ok(new JSONObject().put("enabled", enabled)));
    }

    private void orientation(JSONObject payload, PluginResultHandler responder) throws JSONException {
        String mode = payload.optString("mode");
        int orientation;
        // An absent or empty mode, or "unspecified", unlocks rotation; any other string is
        // rejected and the orientation is left unchanged.
        if ("portrait".equals(mode)) orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        else if ("landscape".equals(mode)) orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        else if (mode != null && !mode.isEmpty() && !"unspecified".equals(mode)) {
            responder.onResult(NativeResponse.error("INVALID_ARGUMENT", "Orientation must be portrait, landscape, or unspecified.", true));
            return;
        } else {
            orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        activity.setRequestedOrientation(orientation);
        // The reply echoes the mode and reports an empty one as unspecified, e.g. an empty payload
        // gives mode unspecified.
        responder.onResult(NativeResponse.ok(new JSONObject().put("mode", (mode == null || mode.isEmpty()) ? "unspecified" : mode)));
    }

    /**
     * Used by all three confirm paths; any exception from building or sending the reply is caught
     * here, so it does not propagate out of the dialog listener.
     */
    public static void respondConfirmed(JsonConsumer responder, boolean confirmed) {
        try { responder.onResult(NativeResponse.ok(new JSONObject().put("confirmed", confirmed))); }
        catch (Exception ignored) {}
    }

}
