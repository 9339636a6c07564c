/*
 * Routes bridge RPC methods to native work by a group number fixed at construction: group 0 serves
 * enterprise kiosk methods, group 1 queues local database and offline sync methods on background
 * executors, and any other value serves notification methods. The untyped primary and secondary
 * fields are cast differently per group, so the constructor arguments must match the group.
 * canHandle and handle test the same method prefixes. handle answers through the supplied
 * PluginResultHandler, either directly or, for group 1, through a DatabaseCallback given to the
 * queued task.
 */
package app.main;

import android.app.admin.DevicePolicyManager;

import app.bridge.NativeResponse;
import app.bridge.ProviderParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeMethodHandler implements NativeCapabilityHandler {
    /**
     * Returns the exception's own message unless it is null, empty or only whitespace, in which
     * case the fixed notification text is used instead.
     */
    public static String exceptionMessage(Exception exception) {
        String message = exception.getMessage();
        return message == null || message.trim().isEmpty()
                ? "The notification request could not be completed."
                : message;
    }

    public final int group;
    /**
     * Cast in handle to MainActivity for group 0 and for notifications, and to DatabaseBridge for
     * group 1.
     */
    public final Object primary;
    /**
     * Cast in handle to AppNativeConfig for group 0, OfflineSyncEngine for group 1 and
     * PermissionBridge for notifications.
     */
    public final Object secondary;

    public NativeMethodHandler(int group, Object primary, Object secondary) {
        this.group = group;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public boolean canHandle(String method) {
        // Every group other than 0 and 1 falls to default, so both 2 and -1 mean notifications.
        switch (group) {
            case 0:
                return method.startsWith("enterprise.");
            case 1:
                return method.startsWith("localDatabase.") || method.startsWith("offlineSync.");
            default:
                return method.startsWith("notifications.");
        }
    }

    @Override
    public void handle(RpcRequest request, PluginResultHandler callback) throws JSONException {
        switch (group) {
            case 0: {
                MainActivity activity = (MainActivity) primary;
                AppNativeConfig nativeConfig = (AppNativeConfig) secondary;
                switch (request.method) {
                    case "enterprise.getPolicy":
                    case "enterprise.canEnterKiosk":
                        // getPolicy and canEnterKiosk share one answer, the kiosk status built
                        // from the activity, the config's enterprise policy and its debug flag.
                        callback.onResult(NativeResponse.ok(AndroidCompat.buildKioskStatus(activity, nativeConfig.enterprisePolicy(), nativeConfig.debug)));
                        break;
                    case "enterprise.enterKiosk":
                        callback.onResult(AndroidCompat.enterKioskMode(activity, nativeConfig.enterprisePolicy(), nativeConfig.debug));
                        break;
                    case "enterprise.exitKiosk":
                        nativeConfig.enterprisePolicy();
                        DevicePolicyManager policyManager = activity.getSystemService(DevicePolicyManager.class);
                        JSONObject exitResult;
                        // Lock task mode is stopped only when a DevicePolicyManager exists and
                        // this package is the device owner; otherwise a DEVICE_OWNER_REQUIRED
                        // error is sent and lock task state is left alone.
                        if (policyManager != null && policyManager.isDeviceOwnerApp(activity.getPackageName())) {
                            activity.stopLockTask();
                            exitResult = NativeResponse.ok(new JSONObject().put("exited", true));
                        } else {
                            exitResult = NativeResponse.error(
                                    "DEVICE_OWNER_REQUIRED",
                                    "خروج از حالت کیوسک فقط توسط مالک دستگاه مجاز است.",
                                    false);
                        }
                        callback.onResult(exitResult);
                        break;
                    default:
                        callback.onResult(NativeResponse.error("CAPABILITY_UNAVAILABLE", "This native method is not available.", true));
                        break;
                }
                // Without this return, control would fall through into the group 1 case below.
                return;
            }
            case 1:
                // localDatabase methods run on the DatabaseBridge executor as task kind 1, and
                // offlineSync methods run on the sync engine executor as kind 0. handle returns
                // before either task runs, so the reply comes later from the executor thread.
                if (request.method.startsWith("localDatabase.")) {
                    DatabaseBridge bridge = (DatabaseBridge) primary;
                    DatabaseCallback callbackBridge = new DatabaseCallback(callback);
                    bridge.executor.execute(new NativeRequestTask(bridge, request.method, request.payload, callbackBridge, 1));
                } else {
                    OfflineSyncEngine sync = (OfflineSyncEngine) secondary;
                    DatabaseCallback callbackBridge = new DatabaseCallback(callback);
                    sync.executor.execute(new NativeRequestTask(sync, request.method, request.payload, callbackBridge, 0));
                }
                // Stops group 1 from falling into the notifications branch.
                return;
            default:
                // Only the permission request is enabled; every other notification method is refused.
                if (!"notifications.requestPermission".equals(request.method)) {
                    callback.onResult(NativeResponse.error(
                            "CAPABILITY_DISABLED",
                            "Notifications are disabled for this app.",
                            true));
                    return;
                }
                switch (request.method) {
                    case "notifications.requestPermission":
                        ((PermissionBridge) secondary).requestPermission("notifications", callback);
                        break;
                    case "notifications.schedule":
                        try {
                            // The stored result becomes the success payload. Any exception,
                            // including one caused by a bad payload, becomes INVALID_ARGUMENT with
                            // the flag false, using the exception text or the fallback from
                            // exceptionMessage.
                            callback.onResult(NativeResponse.ok(NotificationStore.schedule((MainActivity) primary, request.payload)));
                        } catch (Exception exception) {
                            callback.onResult(NativeResponse.error("INVALID_ARGUMENT", exceptionMessage(exception), false));
                        }
                        break;
                    case "notifications.cancel":
                        try {
                            // optString returns an empty string when id is missing, so cancel
                            // receives "" rather than null.
                            callback.onResult(NativeResponse.ok(NotificationStore.cancel((MainActivity) primary, request.payload.optString("id"))));
                        } catch (Exception exception) {
                            callback.onResult(NativeResponse.error("INVALID_ARGUMENT", exceptionMessage(exception), false));
                        }
                        break;
                    case "notifications.cancelAll": {
                        try {
                            MainActivity activity = (MainActivity) primary;
                            // Locking on NotificationStore.class across the load, every cancel and
                            // the save means that other code locking the same class, such as
                            // listPending below, never sees a half-cleared list.
                            synchronized (NotificationStore.class) {
                                JSONArray items = NotificationStore.loadItems(activity);
                                for (int i = 0; i < items.length(); i++) {
                                    NotificationStore.cancel(activity, items.getJSONObject(i).optString("id"));
                                }
                                // The empty list is saved only after every item's cancel has run.
                                // If any cancel throws, the save is skipped and a NATIVE_ERROR
                                // with the exception text is sent.
                                NotificationStore.saveItems(activity, new JSONArray());
                            }
                            callback.onResult(NativeResponse.ok(new JSONObject().put("cancelled", true)));
                        } catch (Exception exception) {
                            callback.onResult(NativeResponse.error(
                                    "NATIVE_ERROR",
                                    exceptionMessage(exception),
                                    true));
                        }
                        break;
                    }
                    case "notifications.getToken": {
                        MainActivity activity = (MainActivity) primary;
                        try {
                            // An IllegalArgumentException from ProviderParser.parse is answered as
                            // INVALID_ARGUMENT. A parsed value of onesignal or firebase gets
                            // PUSH_PROVIDER_NOT_CONFIGURED, and any other accepted value leads to
                            // the device token reply.
                            String provider = ProviderParser.parse(
                                    request.payload.optString("provider"));
                            if ("onesignal".equals(provider)) {
                                callback.onResult(NativeResponse.error(
                                        "PUSH_PROVIDER_NOT_CONFIGURED",
                                        "OneSignal is not configured for this app.",
                                        true));
                                // This break exits the switch from inside the try, so only one
                                // reply is sent.
                                break;
                            }
                            if ("firebase".equals(provider)) {
                                callback.onResult(NativeResponse.error(
                                        "PUSH_PROVIDER_NOT_CONFIGURED",
                                        "Standalone Firebase is not configured. When OneSignal is enabled, it manages FCM registration.",
                                        true));
                                break;
                            }
                            callback.onResult(NativeResponse.ok(new JSONObject()
                                    .put("token", AppMqttPushService.getDeviceToken(activity))
                                    .put("provider", "inotify-device")
                                    .put("configured", false)
                                    .put("subscribed", false)
                                    .put("registered", AppMqttPushService.isRegistered(activity))));
                        } catch (IllegalArgumentException exception) {
                            callback.onResult(NativeResponse.error(
                                    "INVALID_ARGUMENT", "Unknown notification provider.", false));
                        } catch (Exception exception) {
                            callback.onResult(NativeResponse.error(
                                    "NATIVE_ERROR",
                                    "Could not read the device push identifier.",
                                    true));
                        }
                        break;
                    }
                    case "notifications.setCredential":
                        try {
                            // Nothing is read from the payload. The reply only reports whether the
                            // push service is registered and marks the credential as managed.
                            callback.onResult(
                                    NativeResponse.ok(
                                            new JSONObject()
                                                    .put("configured", AppMqttPushService.isRegistered((MainActivity) primary))
                                                    .put("managed", true)));
                        } catch (Exception exception) {
                            callback.onResult(
                                    NativeResponse.error(
                                            "INVALID_ARGUMENT", "Notification credential is invalid.", true));
                        }
                        break;
                    case "notifications.setIdentity":
                    case "notifications.clearIdentity":
                        // Both identity methods give the same reply, the registration state with a
                        // device scope, and change no stored state.
                        callback.onResult(
                                NativeResponse.ok(
                                        new JSONObject()
                                                .put("registered", AppMqttPushService.isRegistered((MainActivity) primary))
                                                .put("scope", "device")));
                        break;
                    case "notifications.clearBadge":
                    case "notifications.setBadge":
                        callback.onResult(
                                NativeResponse.ok(new JSONObject().put("supported", false)));
                        break;
                    case "notifications.listPending": {
                        JSONObject response = new JSONObject();
                        MainActivity activity = (MainActivity) primary;
                        JSONArray list;
                        // The lock covers only the load; the loaded array is put into the response
                        // after the lock is released.
                        synchronized (NotificationStore.class) {
                            list = NotificationStore.loadItems(activity);
                        }
                        callback.onResult(NativeResponse.ok(response.put("items", list)));
                        break;
                    }
                    default:
                        callback.onResult(
                                NativeResponse.error(
                                        "CAPABILITY_UNAVAILABLE",
                                        "This native method is not available.",
                                        true));
                        break;
                }
        }
    }
}
