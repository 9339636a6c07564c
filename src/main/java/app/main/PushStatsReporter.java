package app.main;

import android.os.Build;
import android.util.Log;

import java.util.LinkedHashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

// Queues push delivery events locally and schedules a worker that reports them.
public abstract class PushStatsReporter {
  private static final String PREFS = "inotify_push_delivery";
  private static final String QUEUE = "queue";
  private static final int MAX = 100;

  // Flag combinations accepted at the current SDK level.
  public static boolean isSupportedFlags(int flags) {
    // 32783 is 32768 plus 15 and 33023 is 32768 plus 255. 32783 is refused only on SDK 28 and 29.
    if (flags == 15 || flags == 255) return true;
    if (flags == 32768) return Build.VERSION.SDK_INT >= 30;
    if (flags == 32783) return Build.VERSION.SDK_INT < 28 || Build.VERSION.SDK_INT > 29;
    return flags == 33023 || flags == 0;
  }

  public static boolean isFlagSet(int value) {
    // Tests the bit shared by 32768, 32783 and 33023.
    return (value & 0x8000) != 0;
  }

  public static void recordEvent(android.content.Context context, long instanceId, String eventType) {
    // Invalid input is dropped without logging or an exception.
    if (context == null || instanceId <= 0
        || (!"Received".equals(eventType) && !"Opened".equals(eventType)
            && !"Clicked".equals(eventType))) return;
    android.content.Context applicationContext = context.getApplicationContext();
    // Load, append and save run under one lock so concurrent events are not lost.
    synchronized (PushStatsReporter.class) {
      JSONArray events = loadQueue(applicationContext);
      // The queue is capped at 100; the oldest event is dropped first.
      if (events.length() >= MAX) events.remove(0);
      try {
        events.put(new JSONObject()
            .put("EventId", UUID.randomUUID().toString())
            .put("InstanceId", instanceId)
            .put("InstallationId", AppMqttPushService.getInstallationId(applicationContext))
            .put("EventType", eventType)
            .put("OccurredAtUtc", utcTimestamp()));
        saveQueue(applicationContext, events);
      } catch (Exception error) {
        Log.w("InotifyPushDelivery", "Unable to queue a Push delivery event.");
        // Returns before scheduling, so a failed queue write starts no work.
        return;
      }
    }
    o6.d_2 networkRequest = new o6.d_2(null);
    e6.d_2 constraints = new e6.d_2(networkRequest, 2, false, false, false, false,
        -1L, -1L, mb.f_2.l(new LinkedHashSet()));
    e6.g0_2 work = new e6.w_2(PushDeliveryReporter$DeliveryWorker.class);
    ((n6.q_2) work.c).j = constraints;
    e6.x_2 request = (e6.x_2) ((e6.w_2) work.k(10L)).b();
    // Every event enqueues under the same unique work name.
    f6.t_2.d(applicationContext).a("inotify_push_delivery_report", 4, request);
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

  public static String utcTimestamp() {
    // The pattern has no zone suffix, so UTC is set explicitly. A new formatter is made on each
    // call because SimpleDateFormat is not thread-safe.
    java.text.DateFormat format = new java.text.SimpleDateFormat(
        "yyyy-MM-dd'T'HH:mm:ss.SSS",
        java.util.Locale.US);
    format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
    return format.format(new java.util.Date());
  }
}
