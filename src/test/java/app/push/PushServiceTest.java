/*
 * Runs AppMqttPushService end to end against a local Moquette broker and GatewayStandIn. setUp
 * picks a free loopback port and starts the broker there with anonymous clients refused. A
 * password is accepted only if the gateway issued it or the test added it. setUp then hands the
 * broker address to the gateway. Each test starts the activity, takes the service start intent it
 * sent, and polls with await, idling the page between polls. It waits until syncState, the
 * notifications or the gateway's delivery reports reach the expected state. The last test points
 * the gateway property at a local HttpServer whose answer switches between 503 and 200.
 */
package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import app.host.Page;
import app.host.WorkHost;
import app.main.AppMqttPushService;
import app.main.PushStatsReporter;

import com.sun.net.httpserver.HttpServer;

import gateway.GatewayStandIn;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * The push service as MainActivity starts it, with credentials from the gateway stand-in, the Moquette
 * broker on 127.0.0.1 (its address handed out as the credential reply's BrokerUrl) and delivery stats sent by
 * PushStatsReporter's DeliveryWorker on the real WorkManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "androidx.work")
public class PushServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list, because the broker's authenticator reads it on broker threads while
     * the test thread adds to it.
     */
    private final List<String> acceptedTokens = new CopyOnWriteArrayList<>();
    private GatewayStandIn gateway;
    private Server broker;
    private ServiceController<AppMqttPushService> service;

    @Before
    public void setUp() throws Exception {
        WorkHost.init();
        // syncState is static, so a value left by an earlier test could satisfy await before this
        // test's service has synced.
        AppMqttPushService.syncState = 0;
        gateway = GatewayStandIn.start();
        broker = new Server();
        Properties settings = new Properties();
        settings.setProperty("host", "127.0.0.1");
        int port;
        // Port 0 lets the system pick a free port. The socket is closed when the try ends, which
        // frees the port for the broker.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        settings.setProperty("port", String.valueOf(port));
        settings.setProperty("websocket_port", "disabled");
        settings.setProperty("persistence_enabled", "false");
        settings.setProperty("telemetry_enabled", "false");
        settings.setProperty("allow_anonymous", "false");
        // The authenticator rejects a null password and accepts only tokens issued by the gateway
        // or added by the test.
        broker.startServer(new MemoryConfig(settings), Collections.emptyList(), null,
                (clientId, user, password) -> password != null
                        && (gateway.issuedTokens.contains(new String(password, StandardCharsets.UTF_8))
                        || acceptedTokens.contains(new String(password, StandardCharsets.UTF_8))), null);
        // The credential reply hands out this address, so it must be set before the app asks for
        // credentials.
        gateway.brokerUrl = "tcp://127.0.0.1:" + port;
    }

    @After
    public void tearDown() {
        // The service is destroyed first, while the broker and gateway it talks to are still up.
        if (service != null) service.destroy();
        broker.stopServer();
        gateway.close();
    }

    private static void await(Page page, Callable<Boolean> condition) throws Exception {
        // 200 rounds of 50 ms give the 10 seconds named in the message. Each round idles the page,
        // so work posted to the main looper by background threads runs.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
            if (page != null) page.idle();
        }
        // The condition is checked once more after the loop, and a failure reports the syncState
        // it stopped at.
        assertTrue("condition not met in 10 s, syncState " + AppMqttPushService.syncState, condition.call());
    }

    /** Starts the service from the intent MainActivity sent. */
    private AppMqttPushService startService() {
        Intent started = shadowOf(app).getNextStartedService();
        // The next started service must be the push service. Any other intent fails here.
        assertEquals(AppMqttPushService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(AppMqttPushService.class, started).create().startCommand(0, 1);
        return service.get();
    }

    private List<String> reportedEvents() {
        List<String> out = new ArrayList<>();
        for (JSONObject report : gateway.deliveryReports) {
            JSONArray events = report.optJSONArray("Events");
            for (int i = 0; i < events.length(); i++) {
                // Each event becomes "EventType:InstanceId"; for example, a Received event with
                // instanceId 42 gives "Received:42".
                out.add(events.optJSONObject(i).optString("EventType") + ":" + events.optJSONObject(i).optLong("InstanceId"));
            }
        }
        return out;
    }

    @Test
    public void pushReceivedFromTheBrokerBecomesANotificationWhoseTapIsReported() throws Exception {
        Page page = Page.start();
        AppMqttPushService push = startService();
        // Waits until syncState reaches 2 and the gateway's credential refresh call has been
        // recorded.
        await(page, () -> AppMqttPushService.syncState == 2);
        assertTrue(gateway.calls.contains("app_api_public_pushcredential_refresh"));
        assertTrue(AppMqttPushService.isRegistered(push));

        MqttClient sender = new MqttClient(gateway.brokerUrl, "sender", new MemoryPersistence());
        // The sender gets its own token, because the broker accepts only known passwords.
        acceptedTokens.add("sender-token");
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName("sender");
        options.setPassword("sender-token".toCharArray());
        sender.connect(options);
        String payload = new JSONObject().put("title", "Hello").put("body", "A new track")
                .put("url", "https://musicapp.example/track/7").put("messageId", "m-1").put("instanceId", 42).toString();
        // The topic is "inotify/" plus the service's installation id, sent at QoS 1 and not
        // retained.
        sender.publish("inotify/" + AppMqttPushService.getInstallationId(push), payload.getBytes(StandardCharsets.UTF_8), 1, false);
        sender.disconnect();
        sender.close();

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        await(page, () -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE));
        // The payload's instanceId 42 comes back in the delivery report as "Received:42".
        await(page, () -> reportedEvents().contains("Received:42"));

        // The tap is replayed by taking the intent saved in the notification's PendingIntent and
        // handing it to the running activity as a new intent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        page.controller.newIntent(tap);
        page.idle();
        assertEquals("https://musicapp.example/track/7", String.valueOf(page.activity.getIntent().getData()));
        // The gateway stand-in's licence answer refuses, so the app stays behind its block screen.
        assertTrue(page.activity.isReleased);
        // The page receives a notificationOpened event carrying the push's messageId.
        assertEquals("m-1", page.events("notificationOpened").get(0).getString("messageId"));
        await(page, () -> reportedEvents().containsAll(List.of("Opened:42", "Clicked:42")));
    }

    @Test
    public void credentialsAreRefreshedOneDayBeforeTheyExpire() throws Exception {
        // With a 30-hour lifetime, a refresh one day before expiry is due 6 hours after the first
        // token.
        gateway.credentialTtlMillis = 30L * 3600000L;
        Page page = Page.start();
        startService();
        await(page, () -> AppMqttPushService.syncState == 2);
        assertEquals(1, gateway.issuedTokens.size());
        // One minute before the 6-hour mark, no second token may be issued. The 500 ms real sleep
        // gives background threads time to act if they wrongly would.
        page.idleFor(6L * 3600000L - 60000L);
        Thread.sleep(500);
        assertEquals(1, gateway.issuedTokens.size());
        // Two more minutes of looper time cross the 6-hour mark, and await then waits for the
        // second token.
        page.idleFor(120000L);
        await(page, () -> gateway.issuedTokens.size() == 2);
    }

    @Test
    public void deliveryReportsAreRetriedAfterServerErrorsAndTheQueueKeepsTheNewest100() throws Exception {
        List<String> bodies = new CopyOnWriteArrayList<>();
        // A one-element array, so the server's handler lambda reads the status the test changes
        // later.
        int[] status = {503};
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(status[0], -1);
            exchange.close();
        });
        failing.start();
        String stand = System.getProperty(GatewayStandIn.PROPERTY);
        // The app's gateway address now points at the failing server, so every gateway call, the
        // delivery report included, gets the status set above.
        System.setProperty(GatewayStandIn.PROPERTY, "http://127.0.0.1:" + failing.getAddress().getPort() + "/api/sp/exec");
        try {
            // The launch intent looks like a tap on a push with instance id 9, which queues the
            // Opened and Clicked events.
            Page page = Page.start(Page.launcher().putExtra("inotify_from_push", true)
                    .putExtra("appbuilder_push_provider", "inotify-device").putExtra("inotify_instance_id", 9L));
            // Only delivery report requests are kept from the app's gateway calls.
            bodies.removeIf(body -> !body.contains("pushdelivery_report"));
            assertEquals(1, bodies.size());
            // One report was attempted and answered 503, so both events stay queued.
            assertEquals(2, PushStatsReporter.loadQueue(app).length());
            status[0] = 200;
            page.idleFor(9000);
            // After 9000 ms of looper time the retry has not yet been sent; by 10000 ms it has.
            assertEquals(1, bodies.size());
            page.idleFor(1000);
            assertEquals(2, bodies.size());
            assertTrue(bodies.get(1).contains("\"Opened\"") && bodies.get(1).contains("\"Clicked\""));
            // A 200 answer empties the queue.
            assertEquals(0, PushStatsReporter.loadQueue(app).length());

            status[0] = 503;
            for (long id = 1; id <= 101; id++) PushStatsReporter.recordEvent(app, id, "Received");
            JSONArray queue = PushStatsReporter.loadQueue(app);
            // 101 events keep only the newest 100, so the oldest, id 1, is dropped and the queue
            // starts at id 2.
            assertEquals(100, queue.length());
            assertEquals(2, queue.getJSONObject(0).getLong("InstanceId"));
        } finally {
            // Puts back the gateway address that was set before this test.
            System.setProperty(GatewayStandIn.PROPERTY, stand);
            failing.stop(0);
        }
    }
}
