/*
 * Handles "scanner." bridge requests by launching AppNativeScannerActivity in one of two ways. A
 * single scan is launched through the registered activity-result launcher. Continuous mode is
 * started directly and answered at once. Each start first checks that the matching capability
 * ("scanner.qr" or "scanner.barcode") is enabled and that camera permission is granted; if not, it
 * requests permission with a retry of the same call. pendingCallback allows only one single-scan
 * operation at a time.
 */
package app.main;

import android.content.Context;
import android.content.Intent;

import app.bridge.NativeResponse;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import org.json.JSONException;
import org.json.JSONObject;

/** Owns the scanner lifecycle: config check, per-operation permission, and the AppNativeScannerActivity result callback. */
public final class ScannerBridge implements CapabilityModule {
    public final MainActivity activity;
    public final AppNativeConfig config;
    public final PermissionHandler permissions;
    /**
     * Non-null while a single scan is in flight; a second startScanner call during that time gets
     * OPERATION_IN_PROGRESS.
     */
    public PluginResultHandler pendingCallback;
    public final ActivityResultLauncher<Intent> scannerLauncher;
    public ScannerBridge(MainActivity activity, AppNativeConfig config, PermissionHandler permissions) {
        this.activity = activity;
        this.config = config;
        this.permissions = permissions;
        // registerForActivityResult must be called before the activity is started, so the launcher
        // is registered here during construction.
        scannerLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                new PluginResultHandler(7, this));
    }
    @Override public boolean canHandle(String method) { return method.startsWith("scanner."); }
    @Override public void handle(NativeRequest request, NativeResponder callback) throws JSONException {
            switch (request.method) {
                case "scanner.scanQR" -> startScanner(true, callback);
                case "scanner.scanBarcode" -> startScanner(false, callback);
                case "scanner.startContinuous" -> { startContinuousScanner(request.payload, callback); return; }
                case "scanner.stop" -> {
                    // Nothing is held here; report the scanner as stopped.
                    callback.onResult(NativeResponse.success(new JSONObject().put("stopped", true)));
                    return;
                }
                // Any other "scanner." method is answered with CAPABILITY_UNAVAILABLE.
                default -> callback.onResult(NativeResponse.error("CAPABILITY_UNAVAILABLE", "This native method is not available.", true));
            }
        }
    public void startScanner(boolean qrOnly, NativeResponder callback) {
        String capability = qrOnly ? "scanner.qr" : "scanner.barcode";
        if (!config.isCapabilityEnabled(capability)) { callback.onResult(NativeResponse.error("CAPABILITY_DISABLED", "The scanner is not enabled for this app.", true)); return; }
        if (!"granted".equals(permissions.getPermissionState("camera"))) {
            // The retry lambda re-runs startScanner with the same arguments, so the capability and
            // permission checks run again.
            permissions.requestPermission("camera", () -> startScanner(qrOnly, callback), callback);
            return;
        }
        if (pendingCallback != null) { callback.onResult(NativeResponse.error("OPERATION_IN_PROGRESS", "Another scanner operation is already active.", true)); return; }
        // The responder is stored as a PluginResultHandler before launching, which marks a scan as
        // in flight.
        pendingCallback = (PluginResultHandler) callback;
        try {
            scannerLauncher.launch(new Intent(activity, AppNativeScannerActivity.class)
                    .putExtra("qrOnly", qrOnly));
        } catch (Exception error) {
            // Clearing the pending callback after a failed launch lets a later scan start.
            pendingCallback = null;
            callback.onResult(NativeResponse.error("CAPABILITY_UNAVAILABLE", "The scanner is not available in this build.", true));
        }
    }

    public void startContinuousScanner(
            JSONObject request,
            NativeResponder callback
    ) {
        Context appContext = activity;
        // qrOnly defaults to false, so a missing flag selects barcode scanning and its capability.
        boolean qrOnly = request.optBoolean("qrOnly", false);
        String capabilityId = qrOnly ? "scanner.qr" : "scanner.barcode";
        if (!config.isCapabilityEnabled(capabilityId)) {
            callback.onResult(NativeResponse.error(
                    "CAPABILITY_DISABLED",
                    "The scanner is not enabled for this app.",
                    true
            ));
            return;
        }
        if (!"granted".equals(permissions.getPermissionState("camera"))) {
            permissions.requestPermission(
                    "camera",
                    () -> startContinuousScanner(request, callback),
                    callback
            );
            return;
        }
        try {
            // Uses startActivity rather than the launcher, so no result returns here. The success
            // reply only reports that the activity was started.
            appContext.startActivity(new Intent(appContext, AppNativeScannerActivity.class)
                    .putExtra("qrOnly", qrOnly)
                    .putExtra("continuous", true));
            callback.onResult(NativeResponse.success(new JSONObject()
                    .put("active", true).put("qrOnly", qrOnly)));
        } catch (Exception error) {
            // Continuous mode keeps no pending callback.
            callback.onResult(NativeResponse.error(
                    "CAPABILITY_UNAVAILABLE",
                    "The scanner is not available in this build.",
                    true
            ));
        }
    }
}
