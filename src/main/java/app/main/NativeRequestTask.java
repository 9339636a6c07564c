/*
 * Packs several background jobs into one Runnable, with kind deciding how the four untyped fields
 * are cast and used. Kinds 0 and 1 run offline sync or local database requests, turn any exception
 * into a failure response, and post the response back through the owner's handler. Kind 2 reads
 * media session status for a thread waiting on a latch, and kind 3 ends a location wait with a
 * timeout. Kind 4 opens the camera, and every other kind starts a bottom-sheet sign-in.
 */
package app.main;

import android.location.LocationManager;

import app.bridge.NativeResponse;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

// Runs one of several background jobs; kind selects which one and how the four values are read.
public final class NativeRequestTask implements Runnable {
    /**
     * Selects the job; the other four fields hold different types for each kind, so callers must
     * pass them in the order that kind's case casts them.
     */
    public final int kind;
    public final Object target;
    public final Object method;
    public final Object args;
    public final Object callback;

    public NativeRequestTask(Object target, Object method, Object args, Object callback, int kind) {
        this.kind = kind;
        this.target = target;
        this.method = method;
        this.args = args;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: { // offline sync operation, answered on the engine's handler
                OfflineSyncEngine engine = (OfflineSyncEngine) target;
                String operation = (String) method;
                JSONObject metadata = (JSONObject) args;
                ResponseRelay relay = (ResponseRelay) callback;
                JSONObject response;
                try {
                    // Offline sync depends on the local database, so a disabled capability or an
                    // unready database fails before the engine is started.
                    if (!engine.capabilities.isCapabilityEnabled("localDatabase") || !engine.database.isReady()) {
                        throw new BridgeException("SYNC_CAPABILITY_DISABLED", "Offline Sync requires Local Database.", true);
                    }
                    // ensureStarted runs before every operation, so the first request of any kind
                    // starts the engine.
                    engine.ensureStarted();
                    response = switch (operation) {
                        case "offlineSync.status" -> NativeResponse.success(engine.status());
                        case "offlineSync.enqueue" -> NativeResponse.success(engine.enqueue(metadata));
                        case "offlineSync.sync" -> NativeResponse.success(engine.sync(metadata));
                        case "offlineSync.resolveConflict" -> NativeResponse.success(engine.resolveConflict(metadata));
                        case "offlineSync.clearCompleted" -> NativeResponse.success(engine.clearCompleted());
                        default -> throw new BridgeException("SYNC_INVALID_REQUEST", "Offline Sync operation is not available.", true);
                    };
                } catch (BridgeException e) {
                    response = NativeResponse.failure(e.code, e.getMessage(), e.retryable);
                } catch (Exception e) {
                    response = NativeResponse.failure("SYNC_INVALID_REQUEST", "Offline Sync request was rejected.", true);
                }
                // Every outcome reaches this post, so the relay is always called on the engine's
                // handler and not on this thread.
                engine.handler.post(new ArgumentDispatchRunnable(7, relay, response));
                return;
            }
            case 1: { // local database request, answered on the database's handler
                DatabaseBridge database = (DatabaseBridge) target;
                String operation = (String) method;
                JSONObject payload = (JSONObject) args;
                ResponseRelay relay = (ResponseRelay) callback;
                JSONObject response;
                try {
                    response = database.handleRequest(operation, payload);
                } catch (LocalDatabaseException e) {
                    response = NativeResponse.failure(e.code, e.getMessage(), e.retryable);
                } catch (Exception e) {
                    response = NativeResponse.failure("DB_INVALID_REQUEST", "The local database request was rejected.", true);
                }
                // As with kind 0, every outcome reaches the relay through the database's handler.
                database.handler.post(new ArgumentDispatchRunnable(2, relay, response));
                return;
            }
            case 2: { // reads the media session state for a waiting thread
                AppMediaSessionService service = (AppMediaSessionService) target;
                AtomicReference result = (AtomicReference) method;
                AtomicReference failure = (AtomicReference) args;
                CountDownLatch latch = (CountDownLatch) callback;
                // The waiting thread reads result or failure after the latch opens; counting down
                // in finally releases it even when building the status throws.
                try {
                    result.set(service.buildCurrentStatus());
                } catch (Exception e) {
                    failure.set(e);
                } finally {
                    latch.countDown();
                }
                return;
            }
            case 3: { // location timeout: stop listening and report failure once
                boolean[] finished = (boolean[]) target;
                LocationManager locationManager = (LocationManager) method;
                OneShotLocationListener listener = (OneShotLocationListener) args;
                PluginResultHandler handler = (PluginResultHandler) callback;
                // finished[0] stops a second report: once set, later runs do nothing. Otherwise
                // the listener is removed before the TIMEOUT failure is sent.
                if (!finished[0]) {
                    finished[0] = true;
                    locationManager.removeUpdates(listener);
                    handler.onResult(NativeResponse.failure("TIMEOUT", "Location could not be determined in time.", true));
                }
                return;
            }
            // Kind 4 passes method and args as the two strings that openCamera takes.
            case 4:
                ((CameraNativeHandler) target).openCamera((String) method, (String) args, (PluginResultHandler) callback);
                return;
            // Every unmatched kind, not only 5, starts the bottom-sheet sign-in with both boolean
            // flags false.
            default:
                ((GoogleAuthHandler) target).requestBottomSheetSignIn((String) method, (String) args, false, false, (PluginResultHandler) callback);
                return;
        }
    }
}
