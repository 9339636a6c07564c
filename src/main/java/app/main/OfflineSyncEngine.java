/*
 * All outbox work goes through this engine's synchronized methods, so started, lastSyncAt and the
 * table are changed one call at a time. ensureStarted creates the outbox table. enqueue writes
 * pending rows. sync checks and saves the endpoint, then pushPending posts the rows. syncPending
 * reuses the saved endpoint at start. resolveConflict and clearCompleted move or delete rows by
 * state.
 */
package app.main;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Offline sync ("offlineSync.*"): an outbox of page changes kept in the local database. sync
 * posts each pending item as JSON to the https endpoint the page names (remembered for the
 * background sync at start); 2xx completes it, 409 marks a conflict, anything else leaves it
 * pending with one more attempt. Runs only while the local database is ready.
 */
public final class OfflineSyncEngine {
    /**
     * The name is concatenated straight into the SQL strings, so it has to stay a plain table
     * identifier.
     */
    private static final String TABLE = "__ab_sync_outbox";

    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final AppNativeConfig capabilities;
    public final DatabaseBridge database;
    private final Context context;
    /**
     * Kept in memory only: a new engine runs CREATE TABLE IF NOT EXISTS again, and that does
     * nothing when the table is already there.
     */
    private boolean started;
    /**
     * Zero means no push has finished in this instance; status reports it as JSON null.
     */
    private long lastSyncAt;

    public OfflineSyncEngine(MainActivity activity, AppNativeConfig config) {
        this.context = activity.getApplicationContext();
        this.capabilities = config;
        this.database = new DatabaseBridge(activity, config);
    }

    /**
     * status, enqueue, sync, resolveConflict and clearCompleted query the table without creating
     * it, so on a fresh database they fail until this has run once; syncPending calls it itself.
     */
    public synchronized void ensureStarted() throws Exception {
        if (started) return;
        database.ensureOpen().execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
                + "(id TEXT PRIMARY KEY, entity TEXT, operation TEXT, payload TEXT, state TEXT,"
                + " attempts INTEGER, created_at INTEGER, updated_at INTEGER, last_error TEXT)");
        started = true;
    }

    public synchronized JSONObject status() throws Exception {
        SQLiteDatabase db = database.ensureOpen();
        // The three known states start at zero so they appear even with no rows. For example, 2
        // pending and 1 completed rows give pending 2, conflict 0, completed 1.
        JSONObject counts = new JSONObject().put("pending", 0).put("conflict", 0).put("completed", 0);
        try (Cursor cursor = db.rawQuery("SELECT state, COUNT(*) FROM " + TABLE + " GROUP BY state", null)) {
            while (cursor.moveToNext()) {
                counts.put(cursor.getString(0), cursor.getLong(1));
            }
        }
        return counts.put("started", started).put("lastSyncAt", lastSyncAt == 0 ? JSONObject.NULL : lastSyncAt);
    }

    public synchronized JSONObject enqueue(JSONObject item) throws Exception {
        String entity = item.optString("entity", "").trim();
        String operation = item.optString("operation", "").trim();
        // Values are trimmed first, so a whitespace-only entity or operation counts as missing.
        if (entity.isEmpty() || operation.isEmpty()) {
            throw new BridgeException("SYNC_INVALID_REQUEST", "An entity and an operation are required.", false);
        }
        String id = item.optString("id", "").trim();
        // An id from the caller is kept as given; without one, a random UUID makes each call a new
        // row.
        if (id.isEmpty()) id = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("entity", entity);
        values.put("operation", operation);
        JSONObject payload = item.optJSONObject("payload");
        // A payload that is missing or not a JSON object is stored as "{}", so pushPending can
        // always parse it back into an object.
        values.put("payload", payload == null ? "{}" : payload.toString());
        values.put("state", "pending");
        values.put("attempts", 0);
        // created_at sets the order in which pushPending sends rows.
        values.put("created_at", now);
        values.put("updated_at", now);
        DatabaseBridge.upsert(database.ensureOpen(), TABLE, values);
        return new JSONObject().put("id", id).put("state", "pending");
    }

    public synchronized JSONObject sync(JSONObject options) throws Exception {
        String endpoint = options.optString("endpoint", "").trim();
        Uri uri = Uri.parse(endpoint);
        if (!"https".equals(uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT)) || uri.getHost() == null) {
            throw new BridgeException("SYNC_INVALID_REQUEST", "An https sync endpoint is required.", false);
        }
        // The endpoint is saved before the push, so syncPending has it at the next start even if
        // every post fails.
        context.getSharedPreferences("appnative", Context.MODE_PRIVATE).edit().putString("offline_sync_endpoint", endpoint).apply();
        return pushPending(endpoint);
    }

    /** Background sync at start, with the endpoint of the page's last sync; nothing without one. */
    public synchronized void syncPending() throws Exception {
        String endpoint = context.getSharedPreferences("appnative", Context.MODE_PRIVATE).getString("offline_sync_endpoint", null);
        // Returns without error when no page sync has ever saved an endpoint, the localDatabase
        // capability is off, or the database is not ready.
        if (endpoint == null || !capabilities.isCapabilityEnabled("localDatabase") || !database.isReady()) return;
        ensureStarted();
        pushPending(endpoint);
    }

    private JSONObject pushPending(String endpoint) throws Exception {
        SQLiteDatabase db = database.ensureOpen();
        int sent = 0;
        int conflicts = 0;
        int failed = 0;
        // Only pending rows are read, oldest first; rows in conflict or completed are left alone.
        try (Cursor cursor = db.rawQuery("SELECT id, entity, operation, payload, attempts FROM " + TABLE + " WHERE state = ? ORDER BY created_at", new String[]{"pending"})) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                // If the stored payload failed to parse, the exception would end the loop and
                // leave the rows not yet reached unchanged.
                JSONObject body = new JSONObject().put("id", id).put("entity", cursor.getString(1))
                        .put("operation", cursor.getString(2)).put("payload", new JSONObject(cursor.getString(3)));
                int status;
                try {
                    status = post(endpoint, body);
                } catch (Exception error) {
                    // Any exception from the post is recorded as status -1 and the loop goes on to
                    // the next row.
                    status = -1;
                }
                ContentValues values = new ContentValues();
                values.put("updated_at", System.currentTimeMillis());
                // For example, 201 completes the row and 409 marks it as a conflict. A 500 adds
                // one attempt and sets last_error to "HTTP_500", and -1 sets it to
                // "NETWORK_ERROR"; in both cases the row stays pending and is sent again on every
                // later sync.
                if (status >= 200 && status < 300) {
                    values.put("state", "completed");
                    sent++;
                } else if (status == 409) {
                    values.put("state", "conflict");
                    conflicts++;
                } else {
                    values.put("attempts", cursor.getInt(4) + 1);
                    values.put("last_error", status < 0 ? "NETWORK_ERROR" : "HTTP_" + status);
                    failed++;
                }
                db.update(TABLE, values, "id = ?", new String[]{id});
            }
        }
        // Set even when there were no rows or every post failed.
        lastSyncAt = System.currentTimeMillis();
        return new JSONObject().put("sent", sent).put("conflicts", conflicts).put("failed", failed);
    }

    private static int post(String endpoint, JSONObject body) throws Exception {
        HttpURLConnection connection = JsonPost.send(endpoint, body);
        // disconnect runs in the finally block whether getResponseCode returns or throws.
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    /** "local" sends the item again on the next sync; "remote" keeps the server's copy. */
    public synchronized JSONObject resolveConflict(JSONObject request) throws Exception {
        String id = request.optString("id", "").trim();
        String resolution = request.optString("resolution", "").trim();
        if (id.isEmpty() || (!"local".equals(resolution) && !"remote".equals(resolution))) {
            throw new BridgeException("SYNC_INVALID_REQUEST", "An id and a resolution (local or remote) are required.", false);
        }
        ContentValues values = new ContentValues();
        // "local" puts the row back to pending without resetting attempts. "remote" marks it
        // completed, so clearCompleted will remove it.
        values.put("state", "local".equals(resolution) ? "pending" : "completed");
        values.put("updated_at", System.currentTimeMillis());
        // Only a row that is currently in conflict changes. An unknown id or a row in another
        // state gives resolved false.
        int changed = database.ensureOpen().update(TABLE, values, "id = ? AND state = ?", new String[]{id, "conflict"});
        return new JSONObject().put("id", id).put("resolved", changed > 0);
    }

    public synchronized JSONObject clearCompleted() throws Exception {
        // Deletes the completed rows only and reports how many were removed.
        int removed = database.ensureOpen().delete(TABLE, "state = ?", new String[]{"completed"});
        return new JSONObject().put("removed", removed);
    }
}
