/*
 * Schedules and cancels one-shot local notification alarms and keeps the pending ones as a JSON
 * array in shared preferences. Each alarm is a broadcast PendingIntent whose identity comes from a
 * per-id data URI, so all ids can share request code 0. schedule and cancel are synchronized on
 * the class, so their load-modify-save of the list does not interleave; loadItems and saveItems
 * take no lock themselves.
 */
package app.main;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import app.bridge.ProviderParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LocalNotifications {
  private static final String PREFS = "appbuilder_local_notifications";
  private static final String ITEMS = "items";

  /**
   * Intent.filterEquals compares the data URI, so different ids give distinct PendingIntents and a
   * given id maps back to the same one.
   */
  public static Intent intentFor(android.content.Context context, String id) {
    return new Intent(context, AppLocalNotificationScheduler.Receiver.class)
        .setAction("appbuilder.local_notification")
        .setData(new Uri.Builder().scheme("appbuilder-local").authority("alarm").appendPath(id).build());
  }

  public static synchronized JSONObject schedule(android.content.Context context, JSONObject request) throws JSONException {
    String id = request.optString("id", "").trim();
    long atMillis = request.optLong("atMillis", 0L);
    // Both checks run after trimming: "  " is rejected as empty, and a missing atMillis defaults
    // to 0 and is rejected as well.
    if (id.isEmpty() || id.length() > 128 || atMillis <= 0) throw new IllegalArgumentException("id (at most 128 characters) and atMillis are required.");
    // The round trip through toString gives a separate copy, so writing the normalised id and time
    // leaves the caller's request unchanged.
    JSONObject item = new JSONObject(request.toString());
    item.put("id", id);
    item.put("atMillis", atMillis);
    JSONArray items = loadItems(context), updated = new JSONArray();
    for (int index = 0; index < items.length(); index++) if (!id.equals(items.getJSONObject(index).optString("id"))) updated.put(items.getJSONObject(index));
    // The cap is checked after removing any item with the same id: rescheduling an existing id
    // with 100 stored passes (99 + 1), but a new id at 100 is refused.
    if (updated.length() >= 100) throw new IllegalArgumentException("At most 100 local notifications can be pending.");
    updated.put(item);
    Intent intent = intentFor(context, id);
    intent.putExtra("id", id).putExtra("title", item.optString("title", "AppBuilder")).putExtra("body", item.optString("body", "")).putExtra("url", ProviderParser.normalizeUrl(item.optString("url")));
    PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(android.content.Context.ALARM_SERVICE);
    if (alarmManager == null) throw new IllegalStateException("Alarm service unavailable.");
    // The alarm is set before saving, so a missing alarm service throws while the stored list is
    // still unchanged.
    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pending);
    saveItems(context, updated);
    return new JSONObject().put("id", id).put("scheduled", true).put("atMillis", atMillis);
  }

  public static synchronized JSONObject cancel(android.content.Context context, String id) throws JSONException {
    if (id == null || id.trim().isEmpty()) throw new IllegalArgumentException("id is required.");
    Intent intent = intentFor(context, id);
    PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(android.content.Context.ALARM_SERVICE);
    if (pending != null && alarmManager != null) { alarmManager.cancel(pending); pending.cancel(); }
    // Also cancels a data-less intent keyed by request code id.hashCode(); FLAG_NO_CREATE returns
    // null when none exists, so nothing is created here.
    Intent legacy = new Intent(context, AppLocalNotificationScheduler.Receiver.class).setAction("appbuilder.local_notification");
    PendingIntent legacyPending = PendingIntent.getBroadcast(context, id.hashCode(), legacy, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
    if (legacyPending != null) { if (alarmManager != null) alarmManager.cancel(legacyPending); legacyPending.cancel(); }
    JSONArray items = loadItems(context), updated = new JSONArray();
    for (int index = 0; index < items.length(); index++) if (!id.equals(items.getJSONObject(index).optString("id"))) updated.put(items.getJSONObject(index));
    saveItems(context, updated);
    return new JSONObject().put("id", id).put("cancelled", true);
  }

  public static JSONArray loadItems(android.content.Context context) {
    // A missing entry reads as "[]", and unparsable stored text also gives an empty list.
    try { return new JSONArray(context.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE).getString(ITEMS, "[]")); }
    catch (Exception error) { return new JSONArray(); }
  }

  public static void saveItems(android.content.Context context, JSONArray items) {
    context.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE).edit().putString(ITEMS, items.toString()).apply();
  }
}
