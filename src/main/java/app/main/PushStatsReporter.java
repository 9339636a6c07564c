/*
 * Keeps a capped queue of push delivery events in shared preferences, plus a WorkManager worker
 * that posts them in one batch once a network is connected. recordEvent appends under the class
 * lock and then enqueues unique work. The worker reads the queue under the same lock, sends
 * outside it, and then removes only the events it sent. Static helpers also test authenticator
 * flag values.
 */
package app.main;

import android.os.Build;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.UUID;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager.Authenticators;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

// Queues push delivery events locally and schedules a worker that reports them.
public abstract class PushStatsReporter {
  private static final String PREFS = "inotify_push_delivery";
  private static final String QUEUE = "queue";
  private static final int MAX = 100;

  // Flag combinations accepted at the current SDK level.
  public static boolean isSupportedFlags(int flags) {
    // Either biometric class alone is accepted on any SDK; device credential alone needs API 30 or
    // later.
    if (flags == Authenticators.BIOMETRIC_STRONG || flags == Authenticators.BIOMETRIC_WEAK) return true;
    if (flags == Authenticators.DEVICE_CREDENTIAL) return Build.VERSION.SDK_INT >= 30;
    // Strong biometric plus device credential is refused only on API 28 and 29; weak biometric
    // plus device credential, and 0, are always accepted.
    if (flags == (Authenticators.BIOMETRIC_STRONG | Authenticators.DEVICE_CREDENTIAL)) return Build.VERSION.SDK_INT < 28 || Build.VERSION.SDK_INT > 29;
    return flags == (Authenticators.BIOMETRIC_WEAK | Authenticators.DEVICE_CREDENTIAL) || flags == 0;
  }

  public static boolean isFlagSet(int value) {
    // True when bit 0x8000 is set: 0x8001 gives true, 0x7fff gives false.
    return (value & 0x8000) != 0;
  }

  public static void recordEvent(android.content.Context context, long instanceId, String eventType) {
    // A null context, a non-positive instance id or an unknown event type returns silently, with
    // nothing queued or scheduled.
    if (context == null || instanceId <= 0
        || (!"Received".equals(eventType) && !"Opened".equals(eventType)
            && !"Clicked".equals(eventType))) return;
    android.content.Context applicationContext = context.getApplicationContext();
    synchronized (PushStatsReporter.class) {
      JSONArray events = loadQueue(applicationContext);
      // Dropping the oldest entry first keeps the queue at MAX: 100 stored becomes 99, and the new
      // event brings it back to 100.
      if (events.length() >= MAX) events.remove(0);
      try {
        events.put(new JSONObject()
            .put("EventId", UUID.randomUUID().toString())
            .put("InstanceId", instanceId)
            .put("InstallationId", AppMqttPushService.getInstallationId(applicationContext))
            .put("EventType", eventType)
            .put("OccurredAtUtc", utcTimestamp()));
        // Any failure building or saving the event returns before the worker is scheduled.
        saveQueue(applicationContext, events);
      } catch (Exception error) {
        Log.w("InotifyPushDelivery", "Unable to queue a Push delivery event.");
        return;
      }
    }
    Constraints constraints = new Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build();
    OneTimeWorkRequest.Builder work = new OneTimeWorkRequest.Builder(DeliveryWorker.class);
    work.setConstraints(constraints);
    OneTimeWorkRequest request = work.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10L, TimeUnit.SECONDS).build();
    // Unique work under one name with APPEND_OR_REPLACE chains a new run after pending ones
    // instead of starting parallel workers; retries use exponential backoff from 10 seconds.
    WorkManager.getInstance(applicationContext).enqueueUniqueWork("inotify_push_delivery_report", ExistingWorkPolicy.APPEND_OR_REPLACE, request);
  }

  public static JSONArray loadQueue(android.content.Context context) {
    String raw = context.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE).getString(QUEUE, "[]");
    try { return new JSONArray(raw); }
    catch (Exception error) {
      Log.w("InotifyPushDelivery", "Discarding an invalid local Push delivery queue.");
      return new JSONArray();
    }
  }

  public static void saveQueue(android.content.Context context, JSONArray events) {
    context.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE).edit().putString(QUEUE, events.toString()).apply();
  }

  /**
   * Formats the current time in UTC to millisecond precision, with no zone designator.
   */
  public static String utcTimestamp() {
    java.text.DateFormat format = new java.text.SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.SSS",
        java.util.Locale.US);
    format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
    return format.format(new java.util.Date());
  }

  /**
   * Sends the queued delivery events to the gateway (proc app_api_public_pushdelivery_report) in
   * one batch and drops the sent ones from the queue. A failed send is retried by WorkManager.
   */
  public static final class DeliveryWorker extends Worker {
    public DeliveryWorker(@NonNull android.content.Context context, @NonNull WorkerParameters parameters) {
      super(context, parameters);
    }

    @NonNull
    @Override
    public Result doWork() {
      android.content.Context context = getApplicationContext();
      JSONArray events;
      synchronized (PushStatsReporter.class) {
        events = loadQueue(context);
      }
      // An empty queue finishes without a network call.
      if (events.length() == 0) return Result.success();
      HttpURLConnection connection = null;
      try {
        JSONObject params = new JSONObject()
            .put("ProjectCode", "example-com")
            .put("PackageName", "com.example.app")
            .put("Events", events);
        connection = GatewayAddress.post("app_api_public_pushdelivery_report", params);
        int status = connection.getResponseCode();
        // A non-2xx status, like an exception, returns retry and keeps the whole batch queued.
        if (status < 200 || status >= 300) return Result.retry();
      } catch (Exception error) {
        Log.w("InotifyPushDelivery", "Push delivery report failed; it will be retried.");
        return Result.retry();
      } finally {
        if (connection != null) connection.disconnect();
      }
      Set<String> sent = new HashSet<>();
      for (int index = 0; index < events.length(); index++) {
        JSONObject event = events.optJSONObject(index);
        if (event != null) sent.add(event.optString("EventId"));
      }
      // The queue is reloaded under the lock instead of cleared, because recordEvent may have
      // added events during the send; only EventIds from the sent batch are removed.
      synchronized (PushStatsReporter.class) {
        JSONArray queued = loadQueue(context), left = new JSONArray();
        for (int index = 0; index < queued.length(); index++) {
          JSONObject event = queued.optJSONObject(index);
          if (event != null && !sent.contains(event.optString("EventId"))) left.put(event);
        }
        saveQueue(context, left);
      }
      return Result.success();
    }
  }
}
