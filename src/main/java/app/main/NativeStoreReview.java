/*
 * Holds three untyped slots, guard, callback and context, whose types depend on the constructor
 * used and the method called; each method casts them to what it needs. The store methods run on an
 * instance built from a MainActivity and a StoreListing and answer through a second instance whose
 * context is a NativeBridge, guard a request id and callback a ResponseRelay: each outcome goes to
 * NativeBridge.reportStoreReviewResult, then to the relay. requestStoreReview adds a
 * per-distribution cooldown stored in SharedPreferences, fail settles a request once through an
 * AtomicBoolean, and stopScan ends a Bluetooth LE scan and drops its references.
 */
package app.main;

import android.bluetooth.le.BluetoothLeScanner;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

import app.bridge.NativeResponse;
import org.json.JSONObject;

public final class NativeStoreReview {
    /**
     * Set only by constructors: an AtomicBoolean, a request id string or a MainActivity, depending
     * on which one ran.
     */
    public final Object guard;
    public Object callback;
    public Object context;

    public NativeStoreReview(Object context, Serializable guard, Object callback) {
        this.context = context;
        this.guard = guard;
        this.callback = callback;
    }

    /**
     * The first call flips guard from false to true and answers the callback; every later call
     * instead emits the error as a bluetoothLeScanError event through the bridge held in context.
     */
    public void fail(String errorCode, String message) {
        JSONObject result = NativeResponse.error(errorCode, message, true);

        if (((AtomicBoolean) guard).compareAndSet(false, true)) {
            ((PluginResultHandler) callback).onResult(result);
        } else {
            ((BluetoothNfcBridge) context).dispatcher.controller.emit("bluetoothLeScanError", result);
        }
    }

    /**
     * The outcome is reported to the bridge under the request id before the relay gets the success
     * answer, mirroring the failure paths.
     */
    public void resolve(JSONObject launchResult) {
        NativeBridge.reportStoreReviewResult((NativeBridge) context, (String) guard, launchResult, "");
        ((ResponseRelay) callback).send(NativeResponse.success(launchResult));
    }

    /**
     * Direct distribution ends at once with UNSUPPORTED_PLATFORM; otherwise a successful launch
     * resolves with store, mode STORE_PAGE and opened true, while a failed launch has already been
     * answered inside tryOpenStore.
     */
    public void openStore(NativeStoreReview storeReview) {
        String distribution = ((StoreListing) callback).distribution;

        if ("DIRECT".equals(distribution)) {
            NativeBridge.reportStoreReviewResult((NativeBridge) storeReview.context, (String) storeReview.guard, null, "UNSUPPORTED_PLATFORM");
            ((ResponseRelay) storeReview.callback).send(NativeResponse.error("UNSUPPORTED_PLATFORM", "This app uses direct distribution and has no app-store listing.", true));
            return;
        }

        if (tryOpenStore(storeReview)) {
            // Laid out as alternating keys and values: store, mode and opened.
            Object[] requestResult =new Object[6] ;
            requestResult[0] = "store";
            requestResult[1] = distribution;
            requestResult[2] = "mode";
            requestResult[3] = "STORE_PAGE";
            requestResult[4] = "opened";
            requestResult[5] = true;
            JSONObject launchResult = StoreReviewUtil.pairsToJson(requestResult);
            storeReview.resolve(launchResult);
        }
    }

    /**
     * Tries the listing's market URL restricted to its package first, then its web URL with no
     * package; only when both launches throw does it report and send CAPABILITY_UNAVAILABLE and
     * return false.
     */
    public boolean tryOpenStore(NativeStoreReview storeReview) {
        Context context = (MainActivity) guard;
        StoreListing storeInfo = (StoreListing) callback;
        try {
            Intent launchIntent = new Intent("android.intent.action.VIEW", Uri.parse(storeInfo.marketUrl));

            // With the package set, a missing store app makes startActivity throw
            // ActivityNotFoundException, which moves on to the web URL.
            launchIntent.setPackage(storeInfo.packageName);
            context.startActivity(launchIntent);
            return true;
        } catch (ActivityNotFoundException | SecurityException exception) {
            try {
                context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(storeInfo.webUrl)));
                return true;
            } catch (ActivityNotFoundException | SecurityException secondException) {
                NativeBridge.reportStoreReviewResult((NativeBridge) storeReview.context, (String) storeReview.guard, null, "CAPABILITY_UNAVAILABLE");
                ((ResponseRelay) storeReview.callback).send(NativeResponse.error("CAPABILITY_UNAVAILABLE", "The selected app store and a compatible web browser are unavailable.", true));
                return false;
            }
        }
    }

    public void requestStoreReview(NativeStoreReview review) {
        StoreListing listing = (StoreListing) callback;
        String distribution = listing.distribution;
        SharedPreferences prefs = (SharedPreferences) context;
        // The last request time is stored per distribution under last_request_ plus the
        // distribution name; 0 means no request yet.
        long lastRequest = prefs.getLong("last_request_".concat(listing.distribution), 0L);
        long now = System.currentTimeMillis();
        long remainingWaitMs = StoreReviewUtil.REVIEW_WINDOW_MILLIS;
        // No record gives 0; a past record gives the window minus elapsed time, floored at 0; a
        // record at or after now keeps the full window. Example: with a window W and a request
        // W-1000 ms ago, 1000 ms remain.
        if (lastRequest > 0L && now > lastRequest) {
            remainingWaitMs = Math.max(0L, remainingWaitMs - (now - lastRequest));
        } else if (lastRequest <= 0L) {
            remainingWaitMs = 0L;
        }
        if (remainingWaitMs <= 0L) {
            if ("DIRECT".equals(distribution)) {
                NativeBridge.reportStoreReviewResult((NativeBridge) review.context, (String) review.guard, null, "UNSUPPORTED_PLATFORM");
                ((ResponseRelay) review.callback).send(NativeResponse.error("UNSUPPORTED_PLATFORM", "This app uses direct distribution and has no app-store listing.", true));
                return;
            }
            if (tryOpenStore(review)) {
                // Saved only after a launch succeeds, so a failed launch does not start the
                // cooldown.
                prefs.edit().putLong("last_request_".concat(listing.distribution), System.currentTimeMillis()).apply();
                Object[] pairs = new Object[10];
                pairs[0] = "requested";
                pairs[1] = Boolean.TRUE;
                pairs[2] = "store";
                pairs[3] = distribution;
                pairs[4] = "mode";
                pairs[5] = "STORE_PAGE";
                pairs[6] = "launched";
                pairs[7] = Boolean.FALSE;
                pairs[8] = "opened";
                pairs[9] = Boolean.TRUE;
                review.resolve(StoreReviewUtil.pairsToJson(pairs));
            }
            return;
        }
        // Within the window nothing is opened; the request still resolves as a success with mode
        // COOLDOWN and retryAfterMs holding the remaining wait.
        Object[] pairs = new Object[12];
        pairs[0] = "requested";
        pairs[1] = Boolean.FALSE;
        pairs[2] = "store";
        pairs[3] = distribution;
        pairs[4] = "mode";
        pairs[5] = "COOLDOWN";
        pairs[6] = "launched";
        pairs[7] = Boolean.FALSE;
        pairs[8] = "opened";
        pairs[9] = Boolean.FALSE;
        pairs[10] = "retryAfterMs";
        pairs[11] = Math.max(0L, remainingWaitMs);
        review.resolve(StoreReviewUtil.pairsToJson(pairs));
    }

    /**
     * Stops the scan with the callback held in context, ignoring any exception, then clears both
     * slots so a repeated call does nothing.
     */
    public void stopScan() {
        BluetoothLeScanner scanner = (BluetoothLeScanner) callback;
        if (scanner != null && context != null) {
            try {
                scanner.stopScan((BleScanCallback) context);
            } catch (Exception exception) {
            }
        }
        callback = null;
        context = null;
    }

    public NativeStoreReview(MainActivity activity, StoreListing listing) {
        this.guard = activity;
        this.callback = listing;
        // Mode 0 is Context.MODE_PRIVATE; this file keeps the cooldown timestamps read by
        // requestStoreReview.
        context = activity.getSharedPreferences("app_native_store_review", 0);
    }

    public NativeStoreReview(MainActivity activity) {
        this.guard = activity;
    }

    public NativeStoreReview(String requestId, PluginResultHandler promise) {
        this.guard = requestId;
        this.callback = promise;
    }
}
