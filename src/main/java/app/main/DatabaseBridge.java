/*
 * Serves the page's localDatabase.* requests from one SQLite file in the app's databases folder.
 * handleRequest checks the capability flag and the config, opens or reuses a connection through
 * ensureOpen, then dispatches on the method name to status, query or execute. Every refusal is a
 * LocalDatabaseException carrying a code and a retryable flag. The static helper holds the single
 * open helper, and ensureOpen and release guard the cached connection under the instance lock.
 */
package app.main;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The page's local SQLite database ("localDatabase.*"). It is on only while the localDatabase
 * capability is enabled and the asset native_local_db.json (NativeDbConfig) is usable. Work runs
 * on the single executor; replies are posted to the main handler by the caller. Page SQL always
 * takes its values as bound parameters.
 */
public final class DatabaseBridge {
    /**
     * Given to SQLiteOpenHelper as a name, so the file is created in the app's own databases
     * folder.
     */
    private static final String FILE_NAME = "appnative_local.db";
    /**
     * Both statics are read and written only inside the synchronized helper method.
     */
    private static SQLiteOpenHelper sharedHelper;
    private static Context sharedContext;

    public final AppNativeConfig config;
    public final Storage storage;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Context context;
    /**
     * Cached handle; ensureOpen and release both take the instance lock before touching it.
     */
    public SQLiteDatabase database;

    /** Whether the database may be used on this install. */
    public static final class Storage {
        public final NativeDbConfig dbConfig;

        /**
         * The config is loaded once, in the bridge's constructor, so this bridge never reads later
         * asset changes.
         */
        Storage(NativeDbConfig dbConfig) {
            this.dbConfig = dbConfig;
        }

        public boolean isAvailable() {
            return dbConfig.isUsable();
        }
    }

    public DatabaseBridge(MainActivity activity, AppNativeConfig config) {
        // Taking the application context keeps the static helper from holding the activity, and
        // later bridges normally pass the same object, so the helper is not rebuilt.
        this.context = activity.getApplicationContext();
        this.config = config;
        this.storage = new Storage(NativeDbConfig.load(activity));
    }

    /** One open helper per application, so the database and the sync engine share a connection. */
    private static synchronized SQLiteOpenHelper helper(Context context) {
        // Contexts are compared by reference, so a different Context object replaces the helper
        // and starts a new connection.
        if (sharedHelper == null || sharedContext != context) {
            sharedContext = context;
            // Schema version 1 with an empty onUpgrade, so no migration ever runs.
            sharedHelper = new SQLiteOpenHelper(context, FILE_NAME, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // IF NOT EXISTS makes the create harmless on a file that already has the
                    // table.
                    db.execSQL("CREATE TABLE IF NOT EXISTS __ab_deployment_state(id INTEGER PRIMARY KEY, status TEXT, deployment_uid TEXT, last_error TEXT)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return sharedHelper;
    }

    public boolean isReady() {
        if (!config.isCapabilityEnabled("localDatabase") || !storage.isAvailable()) {
            return false;
        }
        // Any failure to open is reported as false rather than thrown, so callers get a plain yes
        // or no.
        try {
            ensureOpen();
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    public synchronized SQLiteDatabase ensureOpen() throws LocalDatabaseException {
        // A cached handle that has since been closed falls through and is opened again.
        if (database != null && database.isOpen()) {
            return database;
        }
        try {
            SQLiteDatabase db = helper(context).getWritableDatabase();
            // The L suffixes keep the arithmetic in long: a quota of 50 gives 52,428,800 bytes,
            // and 4096 MB would overflow an int at 2^32.
            db.setMaximumSize(storage.dbConfig.quotaMb * 1024L * 1024L);
            database = db;
            return db;
        } catch (Exception error) {
            // The underlying cause is dropped and the failure is marked retryable.
            throw new LocalDatabaseException("DB_UNAVAILABLE", "The local database could not be opened.", true);
        }
    }

    /** "idle" unless a deployment has recorded another state in row 1. */
    public String getDeploymentStatus() throws LocalDatabaseException {
        // Only the row with id 1 is read, and the id is bound as the string "1".
        try (Cursor cursor = ensureOpen().rawQuery("SELECT status FROM __ab_deployment_state WHERE id = ?", new String[]{"1"})) {
            return cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "idle";
        }
    }

    /** Drops this bridge's reference; the next request opens the database again. */
    public synchronized void release() {
        // The shared helper is not closed here, so its connection stays open for other users.
        database = null;
    }

    public JSONObject handleRequest(String method, JSONObject payload) throws Exception {
        // Checks run in a fixed order: disabled capability (retryable), then a missing config (not
        // retryable), then opening.
        if (!config.isCapabilityEnabled("localDatabase")) {
            throw new LocalDatabaseException("DB_CAPABILITY_DISABLED", "The local database is not enabled for this app.", true);
        }
        if (!storage.isAvailable()) {
            throw new LocalDatabaseException("DB_UNAVAILABLE", "The local database is not configured.", false);
        }
        // Opening happens before dispatch, so even an unknown method fails with DB_UNAVAILABLE
        // when the file cannot be opened.
        SQLiteDatabase db = ensureOpen();
        switch (method) {
            case "localDatabase.status":
                return app.bridge.NativeResponse.success(new JSONObject()
                        .put("available", true)
                        .put("deploymentStatus", getDeploymentStatus())
                        .put("engineVersion", storage.dbConfig.engineVersion)
                        .put("quotaMb", storage.dbConfig.quotaMb)
                        .put("sizeBytes", db.getPageSize() * pageCount(db)));
            case "localDatabase.query": {
                String sql = requireSql(payload);
                if (!sql.trim().toLowerCase(java.util.Locale.ROOT).startsWith("select")) {
                    throw new LocalDatabaseException("DB_INVALID_REQUEST", "Only SELECT statements can be queried.", false);
                }
                JSONArray rows = new JSONArray();
                try (Cursor cursor = db.rawQuery(sql, stringArgs(payload.optJSONArray("params")))) {
                    while (cursor.moveToNext()) {
                        JSONObject row = new JSONObject();
                        for (int i = 0; i < cursor.getColumnCount(); i++) {
                            // Rows are keyed by column name, so two columns with the same name (a
                            // join without aliases) keep only the later value.
                            row.put(cursor.getColumnName(i), columnValue(cursor, i));
                        }
                        rows.put(row);
                    }
                }
                return app.bridge.NativeResponse.success(new JSONObject().put("rows", rows));
            }
            case "localDatabase.execute": {
                String sql = requireSql(payload);
                // A plain substring test on the lowercased text, so "__AB_" anywhere in the
                // statement, even inside a string literal, is refused.
                if (sql.toLowerCase(java.util.Locale.ROOT).contains("__ab_")) {
                    throw new LocalDatabaseException("DB_INVALID_REQUEST", "Internal tables cannot be changed.", false);
                }
                db.execSQL(sql, objectArgs(payload.optJSONArray("params")));
                // Both stay 0 if the follow-up query returns no row.
                long changes = 0;
                long lastInsertId = 0;
                // Read on the same connection straight after execSQL; changes() counts the rows of
                // the most recent INSERT, UPDATE or DELETE.
                try (Cursor cursor = db.rawQuery("SELECT changes(), last_insert_rowid()", null)) {
                    if (cursor.moveToFirst()) {
                        changes = cursor.getLong(0);
                        lastInsertId = cursor.getLong(1);
                    }
                }
                return app.bridge.NativeResponse.success(new JSONObject().put("changes", changes).put("lastInsertId", lastInsertId));
            }
            default:
                // Unknown methods are marked retryable.
                throw new LocalDatabaseException("DB_INVALID_REQUEST", "This local database method is not available.", true);
        }
    }

    private static long pageCount(SQLiteDatabase db) {
        try (Cursor cursor = db.rawQuery("PRAGMA page_count", null)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        }
    }

    private static String requireSql(JSONObject payload) throws LocalDatabaseException {
        String sql = payload.optString("sql", "").trim();
        // The limit is 65,536 characters after trimming; empty and over-long SQL get the same
        // message.
        if (sql.isEmpty() || sql.length() > 65536) {
            throw new LocalDatabaseException("DB_INVALID_REQUEST", "An SQL statement is required.", false);
        }
        return sql;
    }

    private static String[] stringArgs(JSONArray params) {
        if (params == null) return new String[0];
        String[] args = new String[params.length()];
        for (int i = 0; i < args.length; i++) {
            // JSON null becomes a null entry, and anything else goes through String.valueOf: 5
            // becomes "5" and true becomes "true".
            args[i] = params.isNull(i) ? null : String.valueOf(params.opt(i));
        }
        return args;
    }

    private static Object[] objectArgs(JSONArray params) {
        if (params == null) return new Object[0];
        Object[] args = new Object[params.length()];
        for (int i = 0; i < args.length; i++) {
            Object value = params.opt(i);
            // Booleans are stored as SQLite integers: [true, null, "a", 2] becomes [1, null, "a",
            // 2].
            args[i] = value == JSONObject.NULL ? null : value instanceof Boolean ? (((Boolean) value) ? 1 : 0) : value;
        }
        return args;
    }

    private static Object columnValue(Cursor cursor, int index) {
        // NULL maps to JSONObject.NULL so the key stays in the row; blobs become Base64 with
        // NO_WRAP, which puts no line breaks in the text; TEXT falls to the default.
        switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_NULL:
                return JSONObject.NULL;
            case Cursor.FIELD_TYPE_INTEGER:
                return cursor.getLong(index);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(index);
            case Cursor.FIELD_TYPE_BLOB:
                return android.util.Base64.encodeToString(cursor.getBlob(index), android.util.Base64.NO_WRAP);
            default:
                return cursor.getString(index);
        }
    }

    /** Writes one row of an internal table; used by the offline sync engine. */
    static long upsert(SQLiteDatabase db, String table, ContentValues values) {
        // CONFLICT_REPLACE deletes the row that clashes and inserts the new one; the call returns
        // the new row id, or -1 on error.
        return db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
