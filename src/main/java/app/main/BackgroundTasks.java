package app.main;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/** Native persistence for bounded background requests. */
public abstract class BackgroundTasks {
    public static final long MAX_INTERVAL_MS = TimeUnit.DAYS.toMillis(365);

    /**
     * Validates the request, stores it as worker input and schedules it as periodic work when
     * minimumIntervalMs is given, otherwise as one-time work. Bad input throws
     * IllegalArgumentException before anything is scheduled or stored.
     */
    public static JSONObject enqueueTask(Context context, JSONObject request) throws JSONException {
        String id = validateTaskId(request.optString("id", ""));
        String rawUrl = request.optString("url", "");
        String url = rawUrl == null ? "" : rawUrl.trim();
        if (!url.startsWith("https://") || url.length() > 2048 || url.contains("\n") || url.contains("\r")) {
            throw new IllegalArgumentException("Background task URL must be HTTPS.");
        }
        // The method defaults to POST and is case-insensitive, so "put" is stored as "PUT".
        String method = request.optString("method", "POST").trim().toUpperCase();
        if (!method.equals("GET") && !method.equals("POST") && !method.equals("PUT")) {
            throw new IllegalArgumentException("Only GET, POST and PUT background methods are supported.");
        }
        String body = request.optString("body", "");
        if (body.length() > 32768) throw new IllegalArgumentException("Background task body is too large.");
        JSONObject headers = request.optJSONObject("headers");
        if (headers != null && headers.length() > 32) throw new IllegalArgumentException("Too many background task headers.");
        // Only header names are checked, without regard to case. Headers are persisted with the
        // task, so credential headers are refused outright.
        if (headers != null) {
            java.util.Iterator<String> names = headers.keys();
            while (names.hasNext()) {
                String name = names.next();
                if (name.equalsIgnoreCase("authorization") || name.equalsIgnoreCase("cookie")
                        || name.equalsIgnoreCase("proxy-authorization")) {
                    throw new IllegalArgumentException("Credential headers cannot be persisted in a background task.");
                }
            }
        }
        // A negative delay becomes 0. Attempts are clamped to 1..5, so 9 is stored as 5 and 0 as
        // 1.
        long delay = Math.max(0, request.optLong("delayMs", 0));
        int attempts = Math.min(5, Math.max(1, request.optInt("maxAttempts", 3)));
        Object interval = request.opt("minimumIntervalMs");
        long intervalMs = 0;
        if (interval != null && interval != JSONObject.NULL) {
            if (!(interval instanceof Number)) {
                throw new IllegalArgumentException("minimumIntervalMs must be a number of milliseconds.");
            }
            // A whole number is required, e.g. 900000.5 yields longValue 900000, which differs
            // from the double, so it is rejected. Accepted range is 900000 ms (15 minutes) to
            // MAX_INTERVAL_MS (31,536,000,000 ms).
            double rawInterval = ((Number) interval).doubleValue();
            intervalMs = ((Number) interval).longValue();
            if (!Double.isFinite(rawInterval) || rawInterval != (double) intervalMs) {
                throw new IllegalArgumentException("minimumIntervalMs must be a whole number of milliseconds.");
            }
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
        // Headers are stored as a JSON string, "{}" when absent.
        values.put("headers", headers == null ? "{}" : headers.toString());
        values.put("maxAttempts", attempts);
        e6.d_2 constraints = new e6.d_2(new o6.d_2(null), 2, false, false, false, false, -1L, -1L,
                mb.f_2.l(new LinkedHashSet<>()));
        f6.t_2 manager = f6.t_2.d(context);
        // intervalMs is nonzero only when minimumIntervalMs was supplied, because accepted values
        // are at least 900000.
        if (intervalMs > 0) {
            e6.g0_2 builder = new e6.b0_2(AppBackgroundWorker.class);
            n6.q_2 spec = (n6.q_2) builder.c;
            // The interval and flex are clamped to the scheduler's minimum values.
            long requestedMs = TimeUnit.MILLISECONDS.toMillis(intervalMs);
            String logTag = n6.q_2.y;
            if (requestedMs < 900000L) {
                e6.v.e().h(logTag, "Interval duration lesser than minimum allowed value; Changed to 900000");
            }
            // Validation already guarantees at least 900000 here, so period and flex both start as
            // the requested interval.
            long periodMs = requestedMs < 900000L ? 900000L : requestedMs;
            long flexMs = requestedMs < 900000L ? 900000L : requestedMs;
            if (periodMs < 900000L) {
                e6.v.e().h(logTag, "Interval duration lesser than minimum allowed value; Changed to 900000");
            }
            spec.h_2 = periodMs < 900000L ? 900000L : periodMs;
            if (flexMs < 300000L) {
                e6.v.e().h(logTag, "Flex duration lesser than minimum allowed value; Changed to 300000");
            }
            if (flexMs > spec.h_2) {
                e6.v.e().h(logTag, "Flex duration greater than interval duration; Changed to " + periodMs);
            }
            spec.i = j8.n1_2.a(flexMs, 300000L, spec.h_2);
            e6.h inputData = new e6.h(values);
            j8.oa_2.b(inputData);
            spec.e = inputData;
            spec.j = constraints;
            e6.h0_2 work = builder.l(delay).k(30L).a("appbuilder.background")
                    .a("appbuilder.background." + id).a("appbuilder.background.periodic").b();
            // Periodic work uses the unique name "appbuilder.background.periodic:" + id and
            // one-time work uses the bare id. getTaskStatus and cancelTask derive the same two
            // names.
            manager.c(id);
            new f6.q_2(manager, "appbuilder.background.periodic:" + id, 1,
                    Collections.singletonList(work), 0).a();
            // The stored mode tells getTaskStatus which unique name to query first.
            context.getSharedPreferences("appbuilder.background.tasks", Context.MODE_PRIVATE)
                    .edit().putString(id, "periodic").apply();
            return new JSONObject().put("id", id).put("state", "queued").put("mode", "periodic")
                    .put("minimumIntervalMs", intervalMs).put("workId", work.a.toString());
        }
        e6.g0_2 builder = new e6.w_2(AppBackgroundWorker.class);
        e6.h inputData = new e6.h(values);
        j8.oa_2.b(inputData);
        ((n6.q_2) builder.c).e = inputData;
        ((n6.q_2) builder.c).j = constraints;
        e6.x_2 work = (e6.x_2) builder.l(delay).k(30L).a("appbuilder.background")
                .a("appbuilder.background." + id).b();
        manager.c("appbuilder.background.periodic:" + id);
        manager.a(id, 1, work);
        context.getSharedPreferences("appbuilder.background.tasks", Context.MODE_PRIVATE)
                .edit().putString(id, "oneTime").apply();
        return new JSONObject().put("id", id).put("state", "queued").put("mode", "oneTime")
                .put("workId", work.a.toString());
    }

    /**
     * Each lookup blocks up to 5 seconds, and a second lookup follows when the first finds
     * nothing. Without a stored mode, "oneTime" is tried first.
     */
    public static JSONObject getTaskStatus(Context context, String rawId)
            throws InterruptedException, TimeoutException, JSONException {
        String id = validateTaskId(rawId);
        SharedPreferences preferences =
                context.getSharedPreferences("appbuilder.background.tasks", Context.MODE_PRIVATE);
        String mode = preferences.getString(id, "oneTime");
        String uniqueName = "periodic".equals(mode) ? "appbuilder.background.periodic:" + id : id;
        List infos = (List) f6.t_2.d(context).e(uniqueName).P.get(5, TimeUnit.SECONDS);
        // Mode is only a routing hint in SharedPreferences. If it is stale or
        // corrupt, do not strand queued work by checking only one namespace.
        if (infos == null || infos.isEmpty()) {
            String fallbackMode = "periodic".equals(mode) ? "oneTime" : "periodic";
            String fallbackName = "periodic".equals(fallbackMode)
                    ? "appbuilder.background.periodic:" + id : id;
            infos = (List) f6.t_2.d(context).e(fallbackName).P.get(5, TimeUnit.SECONDS);
            if (infos != null && !infos.isEmpty()) mode = fallbackMode;
        }
        if (infos == null || infos.isEmpty()) {
            return new JSONObject().put("id", id).put("state", "missing");
        }
        // Only the last returned entry is reported.
        e6.e0_2 info = (e6.e0_2) infos.get(infos.size() - 1);
        JSONObject result = new JSONObject().put("id", id)
                .put("state", a4.b0_2.B(info.l).toLowerCase())
                .put("mode", mode);
        result.put("workId", info.a.toString());
        result.put("runAttemptCount", info.e);
        e6.h data = info.c;
        // Expose only these scalar worker output values.
        if (data != null) {
            for (String key : new String[]{"httpStatus", "responseSha256", "errorCode"}) {
                Object value = Collections.unmodifiableMap(data.a).get(key);
                if (value != null) result.put(key, value);
            }
        }
        return result;
    }

    public static JSONObject cancelTask(Context context, String rawId) throws JSONException {
        String id = validateTaskId(rawId);
        f6.t_2 manager = f6.t_2.d(context);
        manager.c(id);
        manager.c("appbuilder.background.periodic:" + id);
        context.getSharedPreferences("appbuilder.background.tasks", Context.MODE_PRIVATE)
                .edit().remove(id).apply();
        // Reports cancelled as true whether or not any work existed.
        return new JSONObject().put("id", id).put("cancelled", true);
    }

    /**
     * After trimming, 1 to 96 letters, digits, dots, underscores or hyphens, e.g. " job-1 "
     * becomes "job-1". The id is also used in unique names and preference keys.
     */
    public static String validateTaskId(String raw) {
        String id = raw == null ? "" : raw.trim();
        if (!id.matches("[A-Za-z0-9._-]{1,96}")) {
            throw new IllegalArgumentException("Background task id is invalid.");
        }
        return id;
    }
}
