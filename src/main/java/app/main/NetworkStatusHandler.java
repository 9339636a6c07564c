/*
 * Answers native RPC calls in the app, device and network namespaces for the hosting activity, and
 * builds connectivity snapshots. canHandle claims a method by prefix. handle then dispatches on
 * the full method name and replies once through the result handler with a NativeResponse success
 * or error. getNetworkStatus serves both the network.getStatus call and notifyNetworkChanged.
 * notifyNetworkChanged pushes the same snapshot to the page as a "networkChanged" event through
 * the bridge's controller.
 */
package app.main;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import app.bridge.NativeResponse;

public final class NetworkStatusHandler implements NativeCapabilityHandler {
    public MultiNetworkCallback networkCallback;
    public final MainActivity activity;
    public final Context context;
    public final WebRequestForwarder bridge;

    public NetworkStatusHandler(MainActivity activity, WebRequestForwarder bridge) {
        this.activity = activity;
        this.context = activity;
        this.bridge = bridge;
    }

    /**
     * Takes the handler as an argument. Any failure while building or emitting the snapshot is
     * swallowed, so the only effect is a missed event.
     */
    public static void notifyNetworkChanged(NetworkStatusHandler handler) {
        try {
            WebRequestForwarder bridge = handler.bridge;
            JSONObject status = handler.getNetworkStatus();
            bridge.controller.emit("networkChanged", status);
        } catch (Exception ignored) {
            // Network change events are best effort.
        }
    }

    @Override
    public final boolean canHandle(String method) {
        // Matching is by prefix only. An unknown name such as "app.foo" is still claimed here,
        // then answered by the default error branch.
        return method.startsWith("app.")
                || method.startsWith("device.")
                || method.startsWith("network.");
    }

    @Override
    public final void handle(RpcRequest request, PluginResultHandler result) throws JSONException {
        switch (request.method) {
            case "network.getStatus" -> result.onResult(NativeResponse.success(getNetworkStatus()));
            case "network.isMetered" -> {
                ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                // If the connectivity service is missing, metered is reported as false.
                result.onResult(NativeResponse.success(new JSONObject().put(
                        "metered",
                        manager != null && manager.isActiveNetworkMetered())));
            }
            case "device.getInfo" -> result.onResult(NativeResponse.success(new JSONObject()
                    .put("manufacturer", Build.MANUFACTURER)
                    .put("model", Build.MODEL)
                    .put("osVersion", Build.VERSION.RELEASE)
                    .put("sdkInt", Build.VERSION.SDK_INT)));
            case "device.getBattery" -> {
                // A null receiver returns the current sticky battery broadcast without registering
                // anything, so there is nothing to unregister later.
                Intent battery = activity.registerReceiver(
                        null,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                JSONObject payload = new JSONObject();
                if (battery == null) {
                    payload.put("level", JSONObject.NULL).put("charging", JSONObject.NULL);
                } else {
                    int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                    int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                    int status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    // Level is a percentage of the scale: level 45 with scale 50 gives round(90.0)
                    // = 90. Missing extras, or a scale of zero or below, give null.
                    payload.put("level", level >= 0 && scale > 0
                            ? Math.round(level * 100f / scale)
                            : JSONObject.NULL);
                    // A full battery is reported as charging as well.
                    payload.put("charging", status == BatteryManager.BATTERY_STATUS_CHARGING
                            || status == BatteryManager.BATTERY_STATUS_FULL);
                }
                result.onResult(NativeResponse.success(payload));
            }
            case "device.getStorage" -> {
                // These figures describe the volume that holds the app's private files directory.
                StatFs storage = new StatFs(activity.getFilesDir().getAbsolutePath());
                result.onResult(NativeResponse.success(new JSONObject()
                        .put("availableBytes", storage.getAvailableBytes())
                        .put("totalBytes", storage.getTotalBytes())));
            }
            case "device.getMemory" -> {
                ActivityManager manager = (ActivityManager) activity.getSystemService(
                        Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
                // If the activity service is missing, the MemoryInfo is sent as constructed,
                // without being filled.
                if (manager != null) manager.getMemoryInfo(info);
                result.onResult(NativeResponse.success(new JSONObject()
                        .put("totalBytes", info.totalMem)
                        .put("availableBytes", info.availMem)));
            }
            case "device.getOrientation" -> {
                int currentOrientation = activity.getResources().getConfiguration().orientation;
                // Any orientation other than portrait or landscape falls through to "unknown".
                String orientation = currentOrientation == Configuration.ORIENTATION_PORTRAIT
                        ? "portrait"
                        : currentOrientation == Configuration.ORIENTATION_LANDSCAPE
                        ? "landscape"
                        : "unknown";
                result.onResult(NativeResponse.success(new JSONObject().put("orientation", orientation)));
            }
            case "device.getTheme" -> {
                // Only the night bits of uiMode are compared. Anything except night-yes, including
                // undefined, reads as "light".
                int night = activity.getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK;
                String theme = night == Configuration.UI_MODE_NIGHT_YES ? "dark" : "light";
                result.onResult(NativeResponse.success(new JSONObject().put("scheme", theme)));
            }
            case "device.getTimezone" -> result.onResult(NativeResponse.success(new JSONObject()
                    .put("timezone", TimeZone.getDefault().getID())));
            case "device.isEmulator" -> {
                // Null build fields are replaced with empty strings so the checks below cannot
                // throw. The result is a string-match heuristic on fingerprint and model, not a
                // hardware probe.
                String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
                String model = Build.MODEL == null ? "" : Build.MODEL;
                boolean emulator = fingerprint.startsWith("generic")
                        || fingerprint.contains("emulator")
                        || model.contains("Emulator")
                        || model.contains("Android SDK built for");
                result.onResult(NativeResponse.success(new JSONObject().put("emulator", emulator)));
            }
            // Version name and build number are literals here. They are repeated in app.getVersion
            // and app.getBuildNumber and must be changed together.
            case "app.getInfo" -> result.onResult(NativeResponse.success(new JSONObject()
                    .put("packageName", activity.getPackageName())
                    .put("versionName", "5.7.10")
                    .put("versionCode", 26)
                    .put("sdkVersion", "1.0.0")
                    .put("bridgeVersion", "1.0.0")));
            case "app.getVersion" -> result.onResult(NativeResponse.success(new JSONObject()
                    .put("version", "5.7.10")));
            case "app.getBuildNumber" -> result.onResult(NativeResponse.success(new JSONObject()
                    .put("buildNumber", 26)));
            case "app.getLaunchSource" -> {
                Intent intent = activity.getIntent();
                // A launch with no intent, or with no action, is reported as "launcher".
                String action = intent != null && intent.getAction() != null
                        ? intent.getAction()
                        : "launcher";
                // shared is true only for single or multiple share intents. url is the intent's
                // data URI, or null when there is none.
                boolean shared = intent != null && (
                        Intent.ACTION_SEND.equals(intent.getAction())
                        || Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()));
                result.onResult(NativeResponse.success(new JSONObject()
                        .put("action", action)
                        .put("url", intent != null && intent.getData() != null
                                ? intent.getData().toString()
                                : JSONObject.NULL)
                        .put("shared", shared)));
            }
            case "app.openSettings" -> {
                // Any failure to open the details screen becomes a CAPABILITY_UNAVAILABLE error
                // instead of an exception.
                try {
                    activity.startActivity(new Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + activity.getPackageName())));
                    result.onResult(NativeResponse.success(new JSONObject().put("opened", true)));
                } catch (Exception error) {
                    result.onResult(NativeResponse.error(
                            "CAPABILITY_UNAVAILABLE",
                            "App settings are unavailable.",
                            true));
                }
            }
            case "app.restart" -> {
                Intent restart = activity.getPackageManager()
                        .getLaunchIntentForPackage(activity.getPackageName());
                // A missing launch intent for the package means there is nothing to restart into.
                if (restart == null) {
                    result.onResult(NativeResponse.error(
                            "CAPABILITY_UNAVAILABLE",
                            "The app cannot be restarted.",
                            true));
                } else {
                    // CLEAR_TASK together with NEW_TASK starts the launch activity in a fresh
                    // task.
                    restart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(restart);
                    // The reply is sent before finishAffinity closes this activity and the others
                    // that share its task affinity.
                    result.onResult(NativeResponse.success(new JSONObject().put("restarted", true)));
                    activity.finishAffinity();
                }
            }
            case "app.exit" -> {
                // Same order as restart: the reply goes first, then finishAndRemoveTask ends the
                // activity and removes its task.
                result.onResult(NativeResponse.success(new JSONObject()
                        .put("exiting", true)));
                activity.finishAndRemoveTask();
            }
            default -> result.onResult(NativeResponse.error(
                "CAPABILITY_UNAVAILABLE",
                "This native method is not available.",
                true));
        }
    }

    public final JSONObject getNetworkStatus() throws JSONException {
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        JSONObject status = new JSONObject();
        // Without the connectivity service, the device is treated as offline.
        if (manager == null) {
            return status.put("connected", false).put("type", "none");
        }

        Network active = manager.getActiveNetwork();
        NetworkCapabilities capabilities = active == null
                ? null
                : manager.getNetworkCapabilities(active);
        // Connected means the active network advertises the internet capability. An active network
        // without it reports type "none".
        boolean connected = capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        String type;
        if (!connected) {
            type = "none";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            type = "wifi";
        } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            type = "cellular";
        } else {
            type = "other";
        }
        return status.put("connected", connected).put("type", type);
    }
}
