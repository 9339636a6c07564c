/*
 * Posts a local notification when its alarm broadcast arrives, then removes that item from the
 * list LocalNotifications saves. The receiver builds a tap intent for MainActivity and makes sure
 * the channel exists. It posts under the item's id and rewrites the saved list while holding the
 * LocalNotifications class lock.
 */
package app.main;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONArray;

/** Holds the receiver of the alarms that LocalNotifications schedules. */
public final class AppLocalNotificationScheduler {
    /**
     * Receives the alarm LocalNotifications.schedule sets (action appbuilder.local_notification,
     * extras id, title, body, url), posts the notification and drops the item from the pending list.
     * A tap opens the app, on the url when one was given.
     */
    public static final class Receiver extends BroadcastReceiver {
        public static final String CHANNEL = "appbuilder_local";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!"appbuilder.local_notification".equals(intent.getAction())) return;
            String id = intent.getStringExtra("id");
            // Without an id the notification cannot be tagged or matched to a saved item, so the
            // broadcast is ignored.
            if (id == null) return;
            String url = intent.getStringExtra("url");
            Intent open = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (url != null && !url.isEmpty()) open.setAction(Intent.ACTION_VIEW).setData(Uri.parse(url));
            // The request code is id.hashCode(), so different ids normally get different
            // PendingIntents. FLAG_UPDATE_CURRENT makes a later alarm with the same code replace
            // the earlier extras and data.
            PendingIntent tap = PendingIntent.getActivity(context, id.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Channels exist only from API 26. Creating a channel whose id already exists does not
            // add a second one.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationManager manager = context.getSystemService(NotificationManager.class);
                if (manager != null) manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
            }
            NotificationCompat.Builder notification = new NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.ic_dialog_info)
                    .setContentTitle(intent.getStringExtra("title"))
                    .setContentText(intent.getStringExtra("body"))
                    .setContentIntent(tap)
                    .setAutoCancel(true);
            try {
                // The id is the tag and 0 the number, so a later alarm with the same id replaces
                // the shown notification instead of adding another.
                NotificationManagerCompat.from(context).notify(id, 0, notification.build());
            } catch (SecurityException denied) {
                // Without POST_NOTIFICATIONS nothing is shown; the item is still done.
            }
            // The lock keeps this load, filter and save from interleaving with other code that
            // locks the same class. Every entry whose id matches is dropped, duplicates included.
            // Entries that are not objects are kept.
            synchronized (LocalNotifications.class) {
                JSONArray items = LocalNotifications.loadItems(context), left = new JSONArray();
                for (int index = 0; index < items.length(); index++) {
                    if (!id.equals(items.optJSONObject(index) == null ? null : items.optJSONObject(index).optString("id"))) left.put(items.opt(index));
                }
                LocalNotifications.saveItems(context, left);
            }
        }
    }
}
