/*
 * Answers permissions requests from the page by mapping each name (camera, microphone, location,
 * notifications, bluetooth, contacts) to Android runtime permissions. It reports a status of
 * granted, denied, blocked, notRequested or unavailable. shouldShowRequestPermissionRationale is
 * false both before a first request and after a permanent denial, so an asked_<permission> flag is
 * stored in the appnative preferences before each prompt and combined with that check to tell the
 * two apart. Only one system prompt may be pending at a time; its name and callback are held in
 * pendingRequest. Granted or unavailable results are also emitted as permissionChanged events.
 */
package app.main;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import app.bridge.NativeResponse;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

// Handles the "permissions." native methods and tracks which runtime permissions were asked for.
public final class PermissionBridge implements NativeCapabilityHandler, PermissionHandler {
    public final MainActivity activity;
    public final AppNativeConfig config;
    public final WebRequestForwarder emitter;
    /**
     * Registered in the constructor, so this object must be built before the activity is started,
     * as registerForActivityResult requires.
     */
    public final androidx.activity.result.ActivityResultLauncher<String[]> permissionLauncher;
    /**
     * Non-null while a prompt is in flight; requestPermission refuses new prompts while it is set.
     */
    public NativeFileBridge pendingRequest;

    public PermissionBridge(MainActivity activity, AppNativeConfig config, WebRequestForwarder emitter) {
        this.activity = activity;
        this.config = config;
        this.emitter = emitter;
        this.permissionLauncher = activity.registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions(), new PluginResultHandler(6, this));
    }

    @Override
    public final boolean canHandle(String method) {
        // Claims every method with this prefix, including unknown ones, which handle answers with
        // CAPABILITY_UNAVAILABLE.
        return method.startsWith("permissions.");
    }

    @Override
    public final void handle(RpcRequest request, PluginResultHandler callback)
            throws JSONException {
        switch (request.method) {
            case "permissions.check" -> {
                // A missing name reads as an empty string, which maps to no permissions, so the
                // status is unavailable.
                String status = checkStatus(request.payload.optString("name"));
                callback.onResult(NativeResponse.success(new JSONObject().put("status", status)));
            }
            case "permissions.request" ->
                requestPermission(request.payload.optString("name"), callback);
            // Checks all six known names without showing any prompt.
            case "permissions.getAll" -> callback.onResult(NativeResponse.success(new JSONObject()
                    .put("camera", checkStatus("camera"))
                    .put("microphone", checkStatus("microphone"))
                    .put("location", checkStatus("location"))
                    .put("notifications", checkStatus("notifications"))
                    .put("bluetooth", checkStatus("bluetooth"))
                    .put("contacts", checkStatus("contacts"))));
            case "permissions.openSettings" -> {
                // Opens this app's system settings page; success means only that the activity was
                // started, not that any permission changed.
                Intent intent = new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName()));
                activity.startActivity(intent);
                callback.onResult(NativeResponse.success(new JSONObject().put("opened", true)));
            }
            default -> callback.onResult(NativeResponse.failure(
                    "CAPABILITY_UNAVAILABLE", "This native method is not available.", true));
        }
    }

    /**
     * Maps a name to the runtime permissions to request. An empty array means nothing can be
     * requested, either because the name is unknown or because the platform predates the
     * permission, for example notifications below API 33 or bluetooth below API 31.
     */
    public static String[] permissionsFor(String name) {
        return switch (name) {
            case "camera" -> new String[]{Manifest.permission.CAMERA};
            case "microphone" -> new String[]{Manifest.permission.RECORD_AUDIO};
            case "location" -> new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
            case "notifications" -> Build.VERSION.SDK_INT >= 33
                    ? new String[]{Manifest.permission.POST_NOTIFICATIONS}
                    : new String[0];
            case "bluetooth" -> Build.VERSION.SDK_INT >= 31
                    ? new String[]{
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN
            }
                    : new String[0];
            case "contacts" -> new String[]{Manifest.permission.READ_CONTACTS};
            default -> new String[0];
        };
    }

    public final String checkStatus(String name) {
        // Location counts as granted if either coarse or fine is granted; only the coarse asked
        // flag is read, because both permissions are requested together.
        if ("location".equals(name)) {
            boolean coarse = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean fine = ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            boolean everAsked = activity.getSharedPreferences("appnative", Context.MODE_PRIVATE)
                    .getBoolean("asked_android.permission.ACCESS_COARSE_LOCATION", false);
            // location_previously_granted is stored the first time location is seen granted, so a
            // later revocation reports denied instead of blocked even when no rationale would be
            // shown.
            boolean granted = activity.getSharedPreferences("appnative", Context.MODE_PRIVATE)
                    .getBoolean("location_previously_granted", false);
            boolean rationale = activity.shouldShowRequestPermissionRationale(
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            String status;
            // Example: asked before, never granted and no rationale gives blocked; asked with a
            // rationale gives denied.
            if (coarse || fine) {
                status = "granted";
            } else if (!everAsked) {
                status = "notRequested";
            } else if (granted || rationale) {
                status = "denied";
            } else {
                status = "blocked";
            }
            if ("granted".equals(status) && !granted) {
                activity.getSharedPreferences("appnative", Context.MODE_PRIVATE)
                        .edit().putBoolean("location_previously_granted", true).apply();
            }
            return status;
        }
        if ("notifications".equals(name)) {
            boolean enabled = NotificationManagerCompat.from(activity).areNotificationsEnabled();
            // Notifications turned off in system settings count as blocked when no runtime
            // permission exists (below API 33) or when it is already granted, because a prompt
            // could not turn them back on.
            if (!enabled && (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)) {
                return "blocked";
            }
        }
        String[] permissions = permissionsFor(name);
        if (permissions.length == 0) {
            // Below API 33 notifications need no runtime permission, and reaching this point means
            // they are enabled, so they count as granted; every other empty mapping is
            // unavailable.
            return "notifications".equals(name) && Build.VERSION.SDK_INT < 33
                    ? "granted"
                    : "unavailable";
        }
        boolean granted = true;
        boolean blocked = false;
        boolean asked = false;
        // An ungranted permission that was asked before and shows no rationale marks the name
        // blocked, and one with a rationale marks it denied. Blocked wins over denied; for
        // example, bluetooth with CONNECT blocked and SCAN denied reports blocked. If none was
        // asked, the result is notRequested.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission)
                    == PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            granted = false;
            boolean wasAsked = activity.getSharedPreferences(
                    "appnative", Context.MODE_PRIVATE).getBoolean("asked_" + permission, false);
            if (wasAsked && !activity.shouldShowRequestPermissionRationale(permission)) {
                blocked = true;
            } else if (wasAsked) {
                asked = true;
            }
        }
        if (granted) {
            return "granted";
        }
        return blocked
                ? "blocked"
                : asked ? "denied" : "notRequested";
    }

    /**
     * A name can be requested only when at least one capability that needs it is enabled in
     * config; unknown names are never enabled.
     */
    public final boolean isEnabled(String name) {
        return switch (name) {
            case "camera" -> config.isCapabilityEnabled("camera.direct")
                    || config.isCapabilityEnabled("scanner.qr")
                    || config.isCapabilityEnabled("scanner.barcode");
            case "microphone" -> config.isCapabilityEnabled("microphone")
                    || config.isCapabilityEnabled("voice.commands");
            case "location" -> config.isCapabilityEnabled("location.foreground");
            case "notifications" -> config.isCapabilityEnabled("notifications")
                    || config.isCapabilityEnabled("voice.commands");
            case "bluetooth" -> config.isCapabilityEnabled("bluetooth.classic");
            case "contacts" -> config.isCapabilityEnabled("contacts.sync");
            default -> false;
        };
    }

    // Runs onGranted at once if the permission is already granted; otherwise requests it first.
    public final void ensureGranted(String permission, Runnable onGranted, JsonConsumer onDenied) {
        switch (checkStatus(permission)) {
            case "granted" -> { // already permitted (or not required on this platform/build): proceed immediately
                onGranted.run();
                return;
            }
            default -> {
                // fall through to request a prompt
            }
        }

        // Any other status, including blocked or unavailable, goes to requestPermission, which
        // answers those without showing a prompt.
        requestPermission(permission, new MultiplexCallback(3, onGranted, onDenied));
    }

    public final void requestPermission(String name, JsonConsumer callback) {
        // Checks run in order: capability enabled, already settled, blocked, prompt already
        // pending; only a request that passes all four shows the system dialog.
        if (!isEnabled(name)) {
            callback.onResult(NativeResponse.failure(
                    "CAPABILITY_DISABLED", "This permission is not enabled for the app.", true));
            return;
        }
        String status = checkStatus(name);
        if ("granted".equals(status) || "unavailable".equals(status)) {
            try {
                callback.onResult(NativeResponse.success(new JSONObject().put("status", status)));
            } catch (Exception ignored) {
                // String-only JSON cannot be rejected.
            }
            // Settled statuses are also emitted as a permissionChanged event.
            emitChange(name, status);
            return;
        }
        if ("blocked".equals(status)) {
            callback.onResult(NativeResponse.failure(
                    "PERMISSION_BLOCKED", "Permission is blocked in system settings.", true));
            return;
        }
        if (pendingRequest != null) {
            callback.onResult(NativeResponse.failure("OPERATION_IN_PROGRESS",
                    "Another permission request is already active.", true));
            return;
        }
        String[] permissions = permissionsFor(name);
        // The request is recorded before launching, so a second call made while the prompt is open
        // is refused above.
        pendingRequest = new NativeFileBridge(name, callback);
        // Each permission is marked as asked before the prompt, which lets checkStatus later tell
        // a permanent denial from a permission that was never requested.
        for (String permission : permissions) {
            activity.getSharedPreferences("appnative", Context.MODE_PRIVATE)
                    .edit().putBoolean("asked_" + permission, true).apply();
        }
        permissionLauncher.launch(permissions);
    }

    public final void emitChange(String name, String status) {
        try {
            JSONObject event = new JSONObject().put("name", name).put("status", status);
            emitter.controller.emit("permissionChanged", event);
        } catch (Exception ignored) {
            // The status is already available to the requesting operation.
        }
    }


}
