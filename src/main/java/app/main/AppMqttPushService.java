/*
 * Keeps a started service connected to an MQTT broker, using credentials fetched from the gateway,
 * and turns each message into a notification. onStartCommand posts refreshTask to the service's
 * handler thread. refreshCredentials saves the token, broker, topic and expiry to prefs and then
 * calls connect, which builds the Paho client and subscribes. connectionLost schedules
 * reconnectTask after 30 s. syncState is static, so other classes can read the connection state
 * without a service instance.
 */
package app.main;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's own push channel ("inotify-device") over MQTT (Eclipse Paho). Credentials come from the
 * gateway (proc app_api_public_pushcredential_refresh: Token, ExpiresAt in ms, BrokerUrl, Topic) and
 * are kept in prefs "push"; PushRefreshTask renews them a day before they expire. A message on the
 * device topic ({title, body, url, messageId, instanceId}) becomes a notification whose tap carries
 * the extras MainActivity.handlePushIntent reads, and is counted as "Received" for delivery stats.
 * Work runs on the service's own handler thread; a new network triggers a reconnect.
 */
public final class AppMqttPushService extends Service implements MqttCallback {
    /** 0 idle (no credentials or broker), 1 connecting, 2 connected, 3 failed. */
    public static volatile int syncState;

    /**
     * The handler runs on thread, which onCreate starts. The refresh, the reconnects and the final
     * disconnect are all posted to it.
     */
    public Handler handler;
    public PushRefreshTask refreshTask;
    public Runnable reconnectTask;
    /**
     * Set in onDestroy and checked by connect and connectionLost, so no new connection is started
     * once the service is being destroyed.
     */
    public boolean stopped;
    public HandlerThread thread;
    public MultiNetworkCallback networkCallback;
    /**
     * connect replaces this field and disconnect clears it; both are synchronized on the service.
     */
    public MqttClient client;

    /** Starts the service; it keeps itself running and connected. */
    public static void start(Context context) {
        // If the service is already running, this only triggers onStartCommand again, which queues
        // a fresh credential refresh.
        context.startService(new Intent(context, AppMqttPushService.class));
    }

    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("push", Context.MODE_PRIVATE);
    }

    /** A random id made once for this installation. */
    public static synchronized String getInstallationId(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString("installation_id", null);
        // The class-wide lock of this synchronized static method keeps two concurrent first calls
        // from creating two ids. apply updates the in-memory prefs at once, so the next call reads
        // the saved id.
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("installation_id", id).apply();
        }
        return id;
    }

    /**
     * The device token the gateway gave, or "" before registration. (Not named getToken: a
     * Service is a Context, whose hidden static getToken(Context) it would clash with.)
     */
    public static String getDeviceToken(Context context) {
        return prefs(context).getString("token", "");
    }

    public static boolean isRegistered(Context context) {
        // This checks only that a token is saved. It says nothing about whether the broker
        // connection is up; syncState shows that.
        return !getDeviceToken(context).isEmpty();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("inotify-push");
        thread.start();
        handler = new Handler(thread.getLooper());
        refreshTask = new PushRefreshTask(this, 1);
        reconnectTask = this::connect;
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        if (connectivity != null) {
            networkCallback = new MultiNetworkCallback(0, this);
            try {
                // If registration throws, networkCallback is left null so onDestroy does not try
                // to unregister it.
                connectivity.registerDefaultNetworkCallback(networkCallback);
            } catch (RuntimeException e) {
                networkCallback = null;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing the queued task before posting it again means repeated start calls leave at
        // most one refresh pending.
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
        // START_STICKY asks the system to recreate the service after it is killed. onStartCommand
        // then runs again and does not look at its intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        stopped = true;
        // Pending refreshes and reconnects are dropped first. disconnect is then posted so it runs
        // on the service thread after any task already running. quitSafely lets that message run
        // before the looper stops.
        handler.removeCallbacksAndMessages(null);
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        if (connectivity != null && networkCallback != null) connectivity.unregisterNetworkCallback(networkCallback);
        handler.post(this::disconnect);
        thread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Asks the gateway for fresh credentials and reconnects with them. Runs on the service thread;
     * a failure keeps the saved credentials.
     */
    public static void refreshCredentials(AppMqttPushService service) {
        HttpURLConnection connection = null;
        try {
            JSONObject params = new JSONObject()
                    .put("ProjectCode", "example-com")
                    .put("PackageName", "com.example.app")
                    .put("InstallationId", getInstallationId(service));
            connection = GatewayAddress.post("app_api_public_pushcredential_refresh", params);
            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) {
                StringBuilder text = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    for (String line; (line = reader.readLine()) != null; ) text.append(line);
                }
                // The reply is an object keyed by the procedure name. A missing key or invalid
                // JSON throws, which keeps the saved credentials.
                JSONObject response = new JSONObject(text.toString()).getJSONObject("app_api_public_pushcredential_refresh");
                JSONArray items = response.optJSONArray("Items");
                // IsError defaults to true, so a reply without it is ignored. Only the first item
                // is used. A missing Token or BrokerUrl is saved as "", which connect then treats
                // as having no credentials.
                if (!response.optBoolean("IsError", true) && items != null && items.length() != 0) {
                    JSONObject item = items.getJSONObject(0);
                    prefs(service).edit()
                            .putString("token", item.optString("Token", ""))
                            .putLong("credential_expires_at", item.optLong("ExpiresAt", 0L))
                            .putString("broker_url", item.optString("BrokerUrl", ""))
                            .putString("topic", item.optString("Topic", ""))
                            .apply();
                }
            }
        } catch (Exception e) {
            Log.w("AppPush", "Push credentials could not be refreshed.");
        } finally {
            if (connection != null) connection.disconnect();
        }
        // connect runs after success and failure alike, so a failed refresh still connects with
        // the credentials saved earlier.
        service.connect();
    }

    /** (Re)connects to the broker with the saved credentials and subscribes to the device topic. */
    public synchronized void connect() {
        if (stopped) return;
        SharedPreferences prefs = prefs(this);
        String broker = prefs.getString("broker_url", "");
        String token = prefs.getString("token", "");
        // With no broker or no token the state is 0 (idle) and no client is made.
        if (broker.isEmpty() || token.isEmpty()) {
            syncState = 0;
            return;
        }
        // A live client is kept, so a reconnect request while connected does nothing.
        if (client != null && client.isConnected()) return;
        disconnect();
        syncState = 1;
        try {
            String installationId = getInstallationId(this);
            String topic = prefs.getString("topic", "");
            client = new MqttClient(broker, installationId, new MemoryPersistence());
            client.setCallback(this);
            MqttConnectOptions options = new MqttConnectOptions();
            // A persistent session with QoS 1 lets the broker hold messages for this client id
            // while the device is offline. MemoryPersistence keeps in-flight state only in memory.
            options.setCleanSession(false);
            options.setUserName(installationId);
            options.setPassword(token.toCharArray());
            client.connect(options);
            // Without a saved topic, the service subscribes to "inotify/" plus the installation
            // id. That id is also the client id and the user name, and the token is the password.
            client.subscribe(topic.isEmpty() ? "inotify/" + installationId : topic, 1);
            // connect and subscribe block this thread. syncState reaches 2 only after both return;
            // an exception sets 3.
            syncState = 2;
        } catch (Exception e) {
            syncState = 3;
            Log.w("AppPush", "Push broker connection failed.");
        }
    }

    public synchronized void disconnect() {
        // The field is cleared before the old client is closed, so later connect calls see no
        // client even if closing throws.
        MqttClient old = client;
        client = null;
        if (old == null) return;
        try {
            if (old.isConnected()) old.disconnect();
            old.close();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        syncState = 3;
        // The reconnect runs 30 s later on the service thread. connect returns early if a client
        // is already connected again.
        if (!stopped) handler.postDelayed(reconnectTask, 30000L);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        try {
            JSONObject push = new JSONObject(new String(message.getPayload(), StandardCharsets.UTF_8));
            // Missing fields default to 0 and "". Both values go into the tap extras, and
            // instanceId is also used for the stats event.
            long instanceId = push.optLong("instanceId", 0L);
            String messageId = push.optString("messageId", "");
            Intent open = new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("inotify_from_push", true)
                    .putExtra("appbuilder_push_provider", "inotify-device")
                    .putExtra("appbuilder_push_message_id", messageId)
                    .putExtra("appbuilder_push_action_url", push.optString("url", ""))
                    .putExtra("inotify_instance_id", instanceId);
            // Messages that share a messageId also share one PendingIntent, whose extras the
            // latest message replaces through FLAG_UPDATE_CURRENT.
            PendingIntent tap = PendingIntent.getActivity(this, messageId.hashCode(), open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationManager manager = getSystemService(NotificationManager.class);
                if (manager != null) manager.createNotificationChannel(new NotificationChannel("appbuilder_push", "Push", NotificationManager.IMPORTANCE_DEFAULT));
            }
            NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "appbuilder_push")
                    .setSmallIcon(getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.ic_dialog_info)
                    .setContentTitle(push.optString("title", ""))
                    .setContentText(push.optString("body", ""))
                    .setContentIntent(tap)
                    .setAutoCancel(true);
            try {
                // messageId is the notification tag, so a repeated delivery of the same message
                // replaces its notification instead of adding one.
                NotificationManagerCompat.from(this).notify(messageId, 0, notification.build());
            } catch (SecurityException denied) {
                // Without POST_NOTIFICATIONS nothing is shown.
            }
            // Received is recorded even when showing the notification was denied. A payload that
            // cannot be parsed skips it.
            PushStatsReporter.recordEvent(this, instanceId, "Received");
        } catch (Exception e) {
            Log.w("AppPush", "A push message could not be read.");
        }
    }

    /**
     * This service never publishes, so there is no delivery to handle.
     */
    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
