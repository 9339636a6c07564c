/*
 * Queues usage events in a SharedPreferences outbox and arms timers that stop work, and its two
 * constructors fill the shared Object fields differently. Built from MainActivity, executor is a
 * single-thread ExecutorService, context the application Context and token the installation id;
 * track checks the event, appends it to the outbox and queues a BackgroundTask. Built from a
 * RunnableScheduler and WorkManagerImpl, token is a lock over pending, and schedule and cancel arm
 * or drop a 90-minute stopWork call. The outbox methods need the first form and the timer methods
 * the second, since each casts the fields to its own types.
 */
package app.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import androidx.work.RunnableScheduler;
import androidx.work.impl.WorkManagerImpl;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AnalyticsTracker {
    /**
     * A WorkManagerImpl under the scheduler constructor, a single-thread ExecutorService under the
     * MainActivity one; each user casts it to the type it expects.
     */
    public final Object executor;
    // Lock guarding the pending map; holds the installation id when built from MainActivity.
    public final Object token;
    /**
     * Insertion-ordered map from work token to its scheduled stop runnable; null under the
     * MainActivity constructor.
     */
    public Serializable pending;
    /**
     * Delay before a scheduled stop fires: 90 minutes, or 5,400,000 ms; left at 0 under the
     * MainActivity constructor.
     */
    public long timeout;
    // Runnable scheduler; holds the application context when built from MainActivity.
    public final Object context;
    // The installation id as the outbox flush reads it (same value as token).
    public Object installationId;
    // The open app session: its start (elapsedRealtime, 0 when none) and its id.
    public long sessionStart;
    public Object sessionId;

    public AnalyticsTracker(RunnableScheduler runnableScheduler, WorkManagerImpl executor) {
        Objects.requireNonNull(runnableScheduler, "runnableScheduler");
        long toMillis = TimeUnit.MINUTES.toMillis(90L);
        this.executor = executor;
        this.context = runnableScheduler;
        this.timeout = toMillis;
        this.token = new Object();
        this.pending = new LinkedHashMap();
    }

    /**
     * Removes the token's runnable while holding the lock, then cancels it with the scheduler
     * outside the lock; an unknown or already removed token does nothing.
     */
    public void cancel(String token) {
        Objects.requireNonNull(token, "token");
        Runnable runnable;
        synchronized (this.token) {
            runnable = (Runnable) ((LinkedHashMap) this.pending).remove(token);
        }
        if (runnable != null) {
            ((RunnableScheduler) this.context).cancel(runnable);
        }
    }

    /**
     * Missing data defaults to "[]", and text that fails to parse yields an empty array, so the
     * next track overwrites it.
     */
    public synchronized JSONArray loadOutbox() {
        try {
            return new JSONArray(((Context) context).getSharedPreferences("motomg_usage", 0)
                    .getString("behavior_outbox", "[]"));
        } catch (final Exception ignored) {
            return new JSONArray();
        }
    }

    public synchronized void saveOutbox(JSONArray array) {
        ((Context) context).getSharedPreferences("motomg_usage", 0).edit().putString("behavior_outbox",
                array.toString()).apply();
    }

    /**
     * Consent defaults to false and level to "Analytics"; queued is the outbox length, and any
     * failure returns an empty object.
     */
    public synchronized JSONObject getConsentStatus() {
        final SharedPreferences usageStatePreferences = ((Context) context).getSharedPreferences("motomg_usage", 0);
        try {
            return new JSONObject()
                    .put("consent", usageStatePreferences.getBoolean("behavior_consent", false))
                    .put("consentLevel", usageStatePreferences.getString("behavior_consent_level", "Analytics"))
                    .put("identified", !usageStatePreferences.getString("customer_reference", "").isEmpty())
                    .put("queued", loadOutbox().length());
        } catch (final Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Checks run in the order name, consent, properties, so a bad name is reported even without
     * consent; success returns queued true with the new eventId.
     */
    public synchronized JSONObject track(String name, JSONObject properties) {
        // Null becomes empty, which fails the pattern; it accepts 1 to 80 characters starting with
        // a letter or digit, so " Page.View " becomes "page.view" and passes, while "_open" fails.
        final String eventName = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        if (!eventName.matches("[a-z0-9][a-z0-9_.-]{0,79}")) {
            return errorResult("INVALID_EVENT_NAME");
        }
        final SharedPreferences preferences = ((Context) context).getSharedPreferences("motomg_usage", 0);
        if (!preferences.getBoolean("behavior_consent", false)) {
            return errorResult("ANALYTICS_CONSENT_REQUIRED");
        }
        final JSONObject sanitized = sanitizeProperties(properties);
        if (sanitized == null) {
            return errorResult("INVALID_EVENT_PROPERTIES");
        }
        try {
            final JSONArray outbox = loadOutbox();
            // Caps the outbox at 100: with 100 queued the oldest is dropped, leaving 99, and the
            // new event brings it back to 100.
            if (outbox.length() >= 100) {
                outbox.remove(0);
            }
            final JSONObject outboxEntry = new JSONObject()
                    .put("EventId", UUID.randomUUID().toString())
                    .put("EventName", eventName);
            // Second-precision UTC timestamp with a literal Z suffix.
            final DateFormat format = new LocaleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            final JSONObject event = outboxEntry.put("OccurredAtUtc", format.format(new Date()))
                    .put("PropertiesJson", sanitized.toString())
                    .put("ConsentLevel", preferences.getString("behavior_consent_level", "Analytics"));
            outbox.put(event);
            // apply updates the in-memory preferences at once and writes to disk later; the
            // background task is queued only after this write.
            preferences.edit().putString("behavior_outbox", outbox.toString()).apply();
            ((ExecutorService) executor).execute(new BackgroundTask(9, this));
            return new JSONObject().put("queued", true).put("eventId", event.optString("EventId"));
        } catch (final Exception ignored) {
            return errorResult("EVENT_QUEUE_FAILED");
        }
    }

    /**
     * The runnable is stored before it is scheduled, so cancel can find it as soon as the timer
     * exists; scheduling the same token again replaces its map entry.
     */
    public void schedule(String token) {
        Objects.requireNonNull(token, "token");
        final Runnable runnable = () -> ((WorkManagerImpl) executor).stopWork(token);
        synchronized (this.token) {
            ((LinkedHashMap) pending).put(token, runnable);
        }
        ((RunnableScheduler) context).scheduleWithDelay(timeout, runnable);
    }

    /**
     * On first use a random UUID is generated and stored, so later instances reuse the same
     * installation id.
     */
    public AnalyticsTracker(final MainActivity activity) {
        this.executor = Executors.newSingleThreadExecutor();
        this.context = activity.getApplicationContext();
        final SharedPreferences usageStatePreferences = ((Context) context).getSharedPreferences("motomg_usage", 0);
        final String existingInstallationId = usageStatePreferences.getString("installation_id", null);
        if (existingInstallationId == null) {
            final String generatedInstallationId = UUID.randomUUID().toString();
            usageStatePreferences.edit().putString("installation_id", generatedInstallationId).apply();
            this.token = generatedInstallationId;
        } else {
            this.token = existingInstallationId;
        }
        this.installationId = this.token;
    }

    public static JSONObject errorResult(final String errorCode) {
        try {
            return new JSONObject().put("queued", false).put("errorCode", errorCode);
        } catch (final Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Returns a copy, or null to reject. Null input yields {}. Keys need 1 to 40 letters, digits,
     * _, . or -, and a 31st key rejects; values must be null, string, number or boolean, so nested
     * objects and arrays reject; the copy must serialize to at most 4000 characters.
     */
    public static JSONObject sanitizeProperties(final JSONObject properties) {
        try {
            final JSONObject source = properties == null ? new JSONObject() : properties;
            final JSONObject sanitized = new JSONObject();
            int count = 0;
            final Iterator keys = source.keys();
            while (keys.hasNext()) {
                final String key = (String) keys.next();
                if (!key.matches("[a-zA-Z0-9_.-]{1,40}") || ++count > 30) return null;
                final Object value = source.opt(key);
                final boolean allowed = value == null || value == JSONObject.NULL
                        || value instanceof String || value instanceof Number || value instanceof Boolean;
                if (!allowed) return null;
                sanitized.put(key, value == null ? JSONObject.NULL : value);
            }
            return sanitized.toString().length() <= 4000 ? sanitized : null;
        } catch (final Exception ignored) {
            return null;
        }
    }
}
