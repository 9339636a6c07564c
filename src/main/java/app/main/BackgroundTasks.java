/*
 * Validates a JSON background request and schedules it with WorkManager as a one-time or periodic
 * job running AppBackgroundWorker, then reports, looks up or cancels it by a caller-chosen id.
 * Each id maps to two unique work names: the bare id for one-time work, and the id prefixed with
 * "appbuilder.background.periodic:" for periodic work. Enqueueing in one mode cancels the other.
 * The chosen mode is recorded in the "appbuilder.background.tasks" preferences so getTaskStatus
 * knows which name to query first. Every public entry point passes its id through validateTaskId
 * before touching WorkManager.
 */
package app.main;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.Logger;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.json.JSONException;
import org.json.JSONObject;

/** Native persistence for bounded background requests. */
public abstract class BackgroundTasks {
    /**
     * Upper bound for minimumIntervalMs: 365 days, which is 31,536,000,000 ms.
     */
    public static final long MAX_INTERVAL_MS = TimeUnit.DAYS.toMillis(365);

    /**
     * Throws IllegalArgumentException for any invalid field, and nothing is scheduled or stored
     * unless all checks pass. A minimumIntervalMs value selects periodic mode; without one the
     * task runs once.
     */
    public static JSONObject enqueueTask(Context context, JSONObject request) throws JSONException {
        String id = validateTaskId(request.optString("id", ""));
        String rawUrl = request.optString("url", "");
        String url = rawUrl == null ? "" : rawUrl.trim();
        // Rejects non-HTTPS URLs, URLs over 2048 characters, and URLs containing CR or LF.
        if (!url.startsWith("https://") || url.length() > 2048 || url.contains("\n") || url.contains("\r")) {
            throw new IllegalArgumentException("Background task URL must be HTTPS.");
        }
        // The method defaults to POST and is matched case-insensitively; for example, " put "
        // becomes "PUT".
        String method = request.optString("method", "POST").trim().toUpperCase();
        if (!method.equals("GET") && !method.equals("POST") && !method.equals("PUT")) {
            throw new IllegalArgumentException("Only GET, POST and PUT background methods are supported.");
        }
        String body = request.optString("body", "");
        // The limit counts UTF-16 chars as returned by String.length, not encoded bytes.
        if (body.length() > 32768) throw new IllegalArgumentException("Background task body is too large.");
        JSONObject headers = request.optJSONObject("headers");
        if (headers != null && headers.length() > 32) throw new IllegalArgumentException("Too many background task headers.");
        if (headers != null) {
            java.util.Iterator<String> names = headers.keys();
            while (names.hasNext()) {
                String name = names.next();
                // Header names are compared case-insensitively, so "Cookie" and "COOKIE" are both
                // refused. Other names are kept as given.
                if (name.equalsIgnoreCase("authorization") || name.equalsIgnoreCase("cookie")
                        || name.equalsIgnoreCase("proxy-authorization")) {
                    throw new IllegalArgumentException("Credential headers cannot be persisted in a background task.");
                }
            }
        }
        // Negative delays become 0.
        long delay = Math.max(0, request.optLong("delayMs", 0));
        // maxAttempts defaults to 3 and is clamped to 1..5; for example, 9 becomes 5 and 0 becomes
        // 1.
        int attempts = Math.min(5, Math.max(1, request.optInt("maxAttempts", 3)));
        Object interval = request.opt("minimumIntervalMs");
        long intervalMs = 0;
        // An absent or JSON null value leaves intervalMs at 0, which selects the one-time branch
        // below.
        if (interval != null && interval != JSONObject.NULL) {
            if (!(interval instanceof Number)) {
                throw new IllegalArgumentException("minimumIntervalMs must be a number of milliseconds.");
            }
            // Comparing the double with its long truncation rejects fractions. For example,
            // 900000.5 truncates to 900000, the two values differ, and the request is refused.
            double rawInterval = ((Number) interval).doubleValue();
            intervalMs = ((Number) interval).longValue();
            if (!Double.isFinite(rawInterval) || rawInterval != (double) intervalMs) {
                throw new IllegalArgumentException("minimumIntervalMs must be a whole number of milliseconds.");
            }
            // 900000 ms is 15 minutes.
            if (intervalMs < 900000L) {
                throw new IllegalArgumentException("Periodic background tasks require a minimum interval of 15 minutes.");
            }
            if (intervalMs > MAX_INTERVAL_MS) {
                throw new IllegalArgumentException("Periodic background tasks cannot exceed a one-year interval.");
            }
        }
        LinkedHashMap<String, Object> values = new LinkedHashMap<>();
        values.put("taskId", id);
        values.put("url", url);
        values.put("method", method);
        values.put("body", body);
        // Headers are stored as a JSON string, and a missing object is stored as "{}".
        values.put("headers", headers == null ? "{}" : headers.toString());
        values.put("maxAttempts", attempts);
        // Both modes wait for a connected network before running.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();
        WorkManager manager = WorkManager.getInstance(context);
        if (intervalMs > 0) {
            PeriodicWorkRequest.Builder builder;
            // The interval and flex are clamped to the scheduler's minimum values.
            long requestedMs = TimeUnit.MILLISECONDS.toMillis(intervalMs);
            String logTag = Logger.tagWithPrefix("WorkSpec");
            if (requestedMs < 900000L) {
                Logger.get().warning(logTag, "Interval duration lesser than minimum allowed value; Changed to 900000");
            }
            // Because intervalMs was already validated to be at least 900000, periodMs and flexMs
            // both equal it here and none of the warnings fire. The flex window therefore spans
            // the whole interval; for example, 3,600,000 gives a period and flex of 3,600,000
            // each.
            long periodMs = requestedMs < 900000L ? 900000L : requestedMs;
            long flexMs = requestedMs < 900000L ? 900000L : requestedMs;
            if (periodMs < 900000L) {
                Logger.get().warning(logTag, "Interval duration lesser than minimum allowed value; Changed to 900000");
            }
            long intervalDuration = periodMs < 900000L ? 900000L : periodMs;
            if (flexMs < 300000L) {
                Logger.get().warning(logTag, "Flex duration lesser than minimum allowed value; Changed to 300000");
            }
            if (flexMs > intervalDuration) {
                Logger.get().warning(logTag, "Flex duration greater than interval duration; Changed to " + periodMs);
            }
            // Flex is kept between 300000 ms and the interval.
            long flexDuration = Math.max(300000L, Math.min(flexMs, intervalDuration));
            Data inputData = new Data.Builder().putAll(values).build();
            Data.toByteArrayInternal(inputData);
            builder = new PeriodicWorkRequest.Builder(AppBackgroundWorker.class, intervalDuration, TimeUnit.MILLISECONDS,
                    flexDuration, TimeUnit.MILLISECONDS).setInputData(inputData);
            builder.setConstraints(constraints);
            // Retries use exponential backoff starting at 30 seconds. The tags let work be found
            // across all tasks, per id, or per mode.
            PeriodicWorkRequest work = builder.setInitialDelay(delay, TimeUnit.MILLISECONDS).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS).addTag("appbuilder.background")
                    .addTag("appbuilder.background." + id).addTag("appbuilder.background.periodic").build();
            // Cancelling the one-time unique name first keeps an id from having both a one-time
            // and a periodic job queued.
            manager.cancelUniqueWork(id);
            // REPLACE cancels any periodic work already queued under this name and enqueues the
            // new request.
            manager.enqueueUniquePeriodicWork("appbuilder.background.periodic:" + id,
                    ExistingPeriodicWorkPolicy.REPLACE, work);
            // apply writes the mode asynchronously.
            context.getSharedPreferences("appbuilder.background.tasks", Context.MODE_PRIVATE)
                    .edit().putString(id, "periodic").apply();
            return new JSONObject().put("id", id).put("state", "queued").put("mode", "periodic")
                    .put("minimumIntervalMs", intervalMs).put("workId", work.getId().toString());
        }
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(AppBackgroundWorker.class);
        Data inputData = new Data.Builder().putAll(values).build();
        Data.toByteArrayInternal(inputData);
        builder.setInputData(inputData);
        builder.setConstraints(constraints);
        OneTimeWorkRequest work = builder.setInitialDelay(delay, TimeUnit.MILLISECONDS).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS).addTag("appbuilder.background")
                .addTag("appbuilder.background." + id).build();
        manager.cancelUniqueWork("appbuilder.background.periodic:" + id);
        // REPLACE swaps out any one-time work already queued under this id; the periodic name was
        // cancelled just above for the same reason as in the periodic branch.
        manager.enqueueUniqueWork(id, ExistingWorkPolicy.REPLACE, work);
        context.getSharedPreferences("appbuilder.background.tasks", Context.MODE_PRIVATE)
                .edit().putString(id, "oneTime").apply();
        return new JSONObject().put("id", id).put("state", "queued").put("mode", "oneTime")
                .put("workId", work.getId().toString());
    }

    /**
     * Returns state "missing" when neither unique name has work. Otherwise it returns the state,
     * mode, request id, run attempt count and selected worker outputs. Up to two lookups are made,
     * each waiting up to 5 seconds.
     */
    public static JSONObject getTaskStatus(Context context, String rawId)
            throws InterruptedException, TimeoutException, JSONException {
        String id = validateTaskId(rawId);
        SharedPreferences preferences =
                context.getSharedPreferences("appbuilder.background.tasks", Context.MODE_PRIVATE);
        // Ids with no stored mode, including ones removed by cancelTask, are looked up as one-time
        // first.
        String mode = preferences.getString(id, "oneTime");
        String uniqueName = "periodic".equals(mode) ? "appbuilder.background.periodic:" + id : id;
        List infos = workInfos(context, uniqueName);
        // Mode is only a routing hint in SharedPreferences. If it is stale or
        // corrupt, do not strand queued work by checking only one namespace.
        if (infos == null || infos.isEmpty()) {
            String fallbackMode = "periodic".equals(mode) ? "oneTime" : "periodic";
            String fallbackName = "periodic".equals(fallbackMode)
                    ? "appbuilder.background.periodic:" + id : id;
            infos = workInfos(context, fallbackName);
            // When only the other namespace has work, the reported mode follows it; for example, a
            // stored "periodic" with only one-time work reports "oneTime". The stored preference
            // itself is not rewritten.
            if (infos != null && !infos.isEmpty()) mode = fallbackMode;
        }
        if (infos == null || infos.isEmpty()) {
            return new JSONObject().put("id", id).put("state", "missing");
        }
        // When several WorkInfos exist, the last entry in the list is reported.
        WorkInfo info = (WorkInfo) infos.get(infos.size() - 1);
        JSONObject result = new JSONObject().put("id", id)
                .put("state", info.getState().name().toLowerCase())
                .put("mode", mode);
        result.put("workId", info.getId().toString());
        result.put("runAttemptCount", info.getRunAttemptCount());
        Data data = info.getOutputData();
        // Expose only these scalar worker output values.
        if (data != null) {
            // Keys absent from the output data are left out of the result.
            for (String key : new String[]{"httpStatus", "responseSha256", "errorCode"}) {
                Object value = data.getKeyValueMap().get(key);
                if (value != null) result.put(key, value);
            }
        }
        return result;
    }

    /** The WorkInfos of one unique work name, waiting at most 5 seconds. */
    public static List<WorkInfo> workInfos(Context context, String uniqueName)
            throws InterruptedException, TimeoutException {
        try {
            // Blocks the calling thread for up to 5 seconds, and a timeout propagates as
            // TimeoutException.
            return WorkManager.getInstance(context).getWorkInfosForUniqueWork(uniqueName).get(5, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Failures inside the WorkManager future are rethrown as IllegalStateException
            // carrying the underlying cause.
            throw new IllegalStateException("Background task status is unavailable.", e.getCause());
        }
    }

    /**
     * Cancels both unique names and removes the stored mode. It reports cancelled true whether or
     * not any work existed.
     */
    public static JSONObject cancelTask(Context context, String rawId) throws JSONException {
        String id = validateTaskId(rawId);
        WorkManager manager = WorkManager.getInstance(context);
        manager.cancelUniqueWork(id);
        manager.cancelUniqueWork("appbuilder.background.periodic:" + id);
        context.getSharedPreferences("appbuilder.background.tasks", Context.MODE_PRIVATE)
                .edit().remove(id).apply();
        return new JSONObject().put("id", id).put("cancelled", true);
    }

    public static String validateTaskId(String raw) {
        String id = raw == null ? "" : raw.trim();
        // After trimming, ids must be 1 to 96 letters, digits, dots, underscores or hyphens. For
        // example, " job-1 " becomes "job-1", while "a/b" and null are rejected.
        if (!id.matches("[A-Za-z0-9._-]{1,96}")) {
            throw new IllegalArgumentException("Background task id is invalid.");
        }
        return id;
    }
}
