/*
 * Static pass-through to LocalNotifications: each method forwards its arguments unchanged and
 * returns that class's result, so scheduling, cancelling and the stored item list behave exactly
 * as they do there, and both names reach the same saved items.
 */
package app.main;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The scheduled local notifications of LocalNotifications, under the name the bridge uses. */
public final class NotificationStore {
    /**
     * No instances are made; only the static methods are used.
     */
    private NotificationStore() {}

    public static JSONObject schedule(Context context, JSONObject request) throws JSONException {
        return LocalNotifications.schedule(context, request);
    }

    public static JSONObject cancel(Context context, String id) throws JSONException {
        return LocalNotifications.cancel(context, id);
    }

    public static JSONArray loadItems(Context context) {
        return LocalNotifications.loadItems(context);
    }

    public static void saveItems(Context context, JSONArray items) {
        LocalNotifications.saveItems(context, items);
    }
}
