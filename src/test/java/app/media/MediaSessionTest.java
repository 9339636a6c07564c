/*
 * Drives the media session through page calls and checks the status that AppMediaSessionService
 * reports. Robolectric records service starts instead of running them. So every call goes through
 * call(), whose deliver() step creates the service on its first start intent and passes each
 * intent to startCommand with a rising start id. Playlist URLs point at a closed loopback port.
 * The tests therefore check the native queue, state, foreground notification and page events, and
 * play no audio. In web mode, the tests check that transport commands reach the page as events and
 * that the page's reported state shows in the status.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import androidx.media3.common.PlaybackException;

import app.host.Page;
import app.main.AppMediaSessionService;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MediaSessionTest {
    /**
     * Set by each test; deliver() and status() use it.
     */
    private Page page;
    /**
     * Stays null until the first start intent for the media service is delivered. Tests assert on
     * that null to prove no session was started.
     */
    private ServiceController<AppMediaSessionService> service;
    /**
     * A running start id, so each delivered intent gets a new one as it would from the platform.
     */
    private int startId;

    @After
    public void tearDown() {
        // Tests that never start the service leave it null, so there is nothing to destroy.
        if (service != null) service.destroy();
    }

    /** Runs the service starts that the app asked Android for, as Android would. */
    private void deliver() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Intents for other services are skipped, so only the media service is driven here.
            if (!AppMediaSessionService.class.getName().equals(intent.getComponent().getClassName())) continue;
            // The service is built and created only once. Later intents go to the same instance
            // through startCommand, as they would to a running service.
            if (service == null) service = Robolectric.buildService(AppMediaSessionService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
        // Runs the main-looper work the service posted, so status checks see its effects.
        page.idle();
    }

    private JSONObject call(String method, JSONObject payload) throws Exception {
        JSONObject reply = page.call(method, payload);
        // Delivering after each call processes any service start the call asked for before the
        // test goes on.
        deliver();
        return reply;
    }

    private JSONObject status() throws Exception {
        // Status is read without deliver(), straight from the data object of the reply.
        return page.call("mediaSession.status", null).getJSONObject("data");
    }

    private static JSONObject item(String title) throws Exception {
        // A closed port on this machine: nothing is fetched, the app's own queue and state are what is checked.
        return new JSONObject().put("id", title).put("url", "https://127.0.0.1:9/" + title + ".mp3")
                .put("title", title).put("artist", "Artist " + title);
    }

    private static JSONObject playlist(int count) throws Exception {
        JSONArray items = new JSONArray();
        // Items are numbered from zero, so playlist(3) gives t0, t1 and t2.
        for (int i = 0; i < count; i++) items.put(item("t" + i));
        return new JSONObject().put("items", items);
    }

    @Test
    public void openQueuesThePlaylistAndShowsTheTransportNotification() throws Exception {
        page = Page.start();
        // startIndex 1 makes t1 the current item, and autoPlay false keeps the session from
        // starting playback.
        JSONObject reply = call("mediaSession.open", playlist(3).put("startIndex", 1).put("autoPlay", false));
        assertTrue(String.valueOf(reply), reply.getBoolean("ok"));
        assertEquals(3, reply.getJSONObject("data").getInt("itemCount"));
        JSONObject status = status();
        assertEquals(3, status.getInt("itemCount"));
        assertEquals(1, status.getInt("currentIndex"));
        assertEquals("t1", status.getString("title"));
        assertEquals("audio", status.getString("contentType"));
        // The service's last foreground notification carries the current title and the transport
        // actions.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals("appbuilder_media_playback", notification.getChannelId());
        assertEquals("t1", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(4, notification.actions.length);
    }

    @Test
    public void transportCommandsMoveTheNativeQueue() throws Exception {
        page = Page.start();
        call("mediaSession.open", playlist(3).put("autoPlay", false));
        // The queue starts at index 0, so next moves it to 1.
        assertTrue(call("mediaSession.next", null).getBoolean("ok"));
        assertEquals(1, status().getInt("currentIndex"));
        call("mediaSession.skipTo", new JSONObject().put("index", 2));
        assertEquals(2, status().getInt("currentIndex"));
        // After skipTo 2, previous goes back to 1.
        call("mediaSession.previous", null);
        assertEquals(1, status().getInt("currentIndex"));
        call("mediaSession.setRepeatMode", new JSONObject().put("repeatMode", "all"));
        call("mediaSession.setShuffle", new JSONObject().put("enabled", true));
        call("mediaSession.setMetadata", new JSONObject().put("title", "Renamed"));
        call("mediaSession.pause", null);
        JSONObject status = status();
        assertEquals("all", status.getString("repeatMode"));
        assertTrue(status.getBoolean("shuffle"));
        assertEquals("Renamed", status.getString("title"));
        assertEquals("paused", status.getString("state"));
        // The renamed title also reaches the foreground notification, not only the status.
        assertEquals("Renamed", shadowOf(service.get()).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));
        call("mediaSession.play", null);
        call("mediaSession.seek", new JSONObject().put("positionMs", 0));
        assertTrue(call("mediaSession.stop", null).getBoolean("ok"));
        // stop makes the service stop itself, yet the status still reports "stopped" afterwards.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("stopped", status().getString("state"));
    }

    @Test
    public void notificationButtonsDriveTheQueue() throws Exception {
        page = Page.start();
        call("mediaSession.open", playlist(3).put("autoPlay", false));
        // The notification's "next" button (actions: previous, play/pause, next, stop).
        shadowOf(service.get()).getLastForegroundNotification().actions[2].actionIntent.send();
        deliver();
        assertEquals(1, status().getInt("currentIndex"));
        // Its close button ends the session.
        shadowOf(service.get()).getLastForegroundNotification().actions[3].actionIntent.send();
        deliver();
        assertEquals("stopped", status().getString("state"));
    }

    @Test
    public void webModeSendsTransportCommandsToThePage() throws Exception {
        page = Page.start();
        // Web-mode items here carry only a title and no URL.
        JSONObject web = new JSONObject().put("mode", "web")
                .put("items", new JSONArray().put(new JSONObject().put("title", "Live")));
        assertTrue(call("mediaSession.open", web).getBoolean("ok"));
        call("mediaSession.play", null);
        call("mediaSession.skipTo", new JSONObject().put("index", 0));
        // In web mode, commands become mediaSession.command page events in call order: first play,
        // then skipTo with its index in details.
        assertEquals("play", page.events("mediaSession.command").get(0).getString("action"));
        assertEquals(0, page.events("mediaSession.command").get(1).getJSONObject("details").getInt("index"));
        // The page reports its own state and position through setMetadata, and the status echoes
        // them below.
        call("mediaSession.setMetadata", new JSONObject().put("mode", "web").put("state", "playing").put("positionMs", 5000));
        JSONObject status = status();
        assertEquals("playing", status.getString("state"));
        assertEquals(5000, status.getLong("positionMs"));
        // The notification's pause button reaches the page too.
        service.withIntent(new Intent(RuntimeEnvironment.getApplication(), AppMediaSessionService.class)
                .setAction("appbuilder.media.PAUSE")).startCommand(0, ++startId);
        page.idle();
        assertEquals("pause", page.events("mediaSession.command").get(2).getString("action"));
    }

    @Test
    public void closingThePageEndsItsWebSession() throws Exception {
        page = Page.start();
        call("mediaSession.open", new JSONObject().put("mode", "web")
                .put("items", new JSONArray().put(new JSONObject().put("title", "Live"))));
        // Destroying the activity can request a service start, which deliver() then runs.
        page.controller.pause().stop().destroy();
        deliver();
        // A web session ends along with the page that drove it.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("stopped", AppMediaSessionService.getStatus(RuntimeEnvironment.getApplication()).getString("state"));
    }

    @Test
    public void closingThePageLeavesNativePlaybackRunning() throws Exception {
        page = Page.start();
        call("mediaSession.open", playlist(1).put("autoPlay", false));
        page.controller.pause().stop().destroy();
        deliver();
        // A native session keeps running after the page is gone, and its queue is still there.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(1, AppMediaSessionService.getStatus(RuntimeEnvironment.getApplication()).getInt("itemCount"));
    }

    @Test
    public void networkErrorsAreRetriedOtherErrorsAreReported() throws Exception {
        page = Page.start();
        call("mediaSession.open", playlist(1));
        AppMediaSessionService media = service.get();
        // The listener is called directly with a network error code, as the player would report
        // it.
        media.playerListener.onPlayerError(new PlaybackException("offline", null,
                PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED));
        JSONObject status = status();
        assertEquals("reconnecting", status.getString("state"));
        assertEquals("ERROR_CODE_IO_NETWORK_CONNECTION_FAILED", status.getString("error"));
        // Within 1000 ms of looper time, the retry moves the state to "preparing".
        page.idleFor(1000);
        assertEquals("preparing", status().getString("state"));
        // A decoder error is not retried: the state becomes "error", and the code is kept as the
        // error.
        media.playerListener.onPlayerError(new PlaybackException("codec", null,
                PlaybackException.ERROR_CODE_DECODER_INIT_FAILED));
        assertEquals("ERROR_CODE_DECODER_INIT_FAILED", status().getString("error"));
        assertEquals("error", status().getString("state"));
    }

    @Test
    public void statusAskedFromAWorkerOutlivesACommandOnTheMainThread() throws Exception {
        page = Page.start();
        call("mediaSession.open", playlist(1));
        // Status is asked for on a worker thread. The FutureTask lets the test wait for the answer
        // with a timeout.
        FutureTask<JSONObject> asked = new FutureTask<>(() -> AppMediaSessionService.getStatus(RuntimeEnvironment.getApplication()));
        new Thread(asked).start();
        // Polls for up to 500 × 10 ms until the main looper has pending work, which means the
        // worker's status request has been posted.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(10);
        service.get().pause(); // clears the service's handler while the status job waits on the main looper
        // Running the waiting status job after the pause shows it still answers, and with the
        // paused state.
        page.idle();
        // The 5-second timeout turns a status job that never answers into a failure instead of a
        // hung test.
        assertEquals("paused", asked.get(5, TimeUnit.SECONDS).getString("state"));
    }

    @Test
    public void commandsWithoutASessionAreNotQueued() throws Exception {
        page = Page.start();
        JSONObject reply = call("mediaSession.play", null);
        // With no open session, play is not kept for later and no service is started.
        assertFalse(reply.getJSONObject("data").getBoolean("queued"));
        assertEquals(null, service);
    }

    @Test
    public void playlistRulesRejectBadInput() throws Exception {
        page = Page.start();
        JSONObject http = new JSONObject().put("items", new JSONArray().put(
                new JSONObject().put("url", "http://127.0.0.1:9/a.mp3")));
        assertEquals("INVALID_ARGUMENT", call("mediaSession.open", http).getJSONObject("error").getString("code"));
        // 101 items are too many, and an empty list is rejected as well.
        assertEquals("INVALID_ARGUMENT", call("mediaSession.open", playlist(101)).getJSONObject("error").getString("code"));
        assertEquals("INVALID_ARGUMENT", call("mediaSession.open", new JSONObject().put("items", new JSONArray()))
                .getJSONObject("error").getString("code"));
        // None of the rejected opens started the service.
        assertEquals(null, service);
        call("mediaSession.open", playlist(2).put("repeatMode", "one").put("autoPlay", false));
        assertEquals("one", status().getString("repeatMode"));
        assertEquals("INVALID_ARGUMENT", call("mediaSession.setRepeatMode", new JSONObject().put("repeatMode", "twice"))
                .getJSONObject("error").getString("code"));
        // Index 2 is out of range for a two-item playlist, whose indexes are 0 and 1.
        assertEquals("INVALID_ARGUMENT", call("mediaSession.skipTo", new JSONObject().put("index", 2))
                .getJSONObject("error").getString("code"));
    }
}
