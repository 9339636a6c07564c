/*
 * Plays audio as a foreground service in one of two modes: native, where an ExoPlayer plays a JSON
 * playlist, or web, where the service plays nothing and only mirrors the position, duration and
 * state it is sent, forwarding transport commands through emitWebCommand. Callers use the static
 * dispatchCommand, which validates and canonicalises input, then starts the service with an action
 * and a JSON payload extra that onStartCommand routes to the matching method. Most state changes
 * end in updatePlaybackState, which maps the string state to a framework PlaybackState, saves a
 * status snapshot to shared preferences and rebuilds the notification. getStatus reads live status
 * from the running instance on the main thread, or the saved snapshot when no instance exists.
 * Each open and stop bumps sessionVersion and clears pending mainHandler work.
 */
package app.main;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaDescription;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import app.bridge.PlaylistJson;

import com.spotyfa.app.R;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Foreground media service that either plays a native playlist or mirrors web playback,
 * exposing the state through a media session and a transport notification.
 */
public final class AppMediaSessionService extends Service {
    /**
     * One notification id for every startForeground call, so each rebuild replaces the same
     * transport notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 2107;
    /**
     * Same file name is used by persistState and by the static getStatus fallback, so the snapshot
     * can be read after the service is gone.
     */
    private static final String PREFERENCES_NAME = "appbuilder_media_session";
    /**
     * Before this many milliseconds into a track, previous goes to the prior item; after it,
     * previous restarts the current one. Example: at 2500 ms with a prior item skipPrevious jumps
     * back, at 3500 ms it seeks to 0.
     */
    private static final long PREVIOUS_RESTART_WINDOW_MS = 3_000L;
    /**
     * Set at the end of onCreate and cleared in onDestroy; static callers on other threads read
     * it, hence volatile, and null means no live service.
     */
    public static volatile AppMediaSessionService instance;
    /**
     * True from the moment dispatchCommand launches an open until onCreate runs, so commands sent
     * in that gap are still delivered instead of answered with queued false.
     */
    public static volatile boolean startPending;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single instance, so onDestroy removes exactly the listener that onCreate added.
     */
    public final MediaSessionPlayerListener playerListener = new MediaSessionPlayerListener(this);

    public ExoPlayer player;
    public MediaSession mediaSession;
    /**
     * JSON view of the loaded items; in native mode its indexes match the player's media item
     * indexes, which getCurrentItem relies on.
     */
    public JSONArray playlist = new JSONArray();
    /**
     * Values this class writes include idle, preparing, reconnecting, playing, paused, completed,
     * error and stopped; in web mode it may also take whatever state the web side reports.
     */
    public String state = "idle";
    public String error = "";
    public boolean reconnecting;
    /**
     * When true the player holds no items; position, duration and current index come from the web
     * fields below instead of the player.
     */
    public boolean webMode;
    public long webPositionMs;
    public long webDurationMs;
    /**
     * Current item index reported by the web side; -1 outside web mode.
     */
    public int webStartIndex = -1;
    public int networkRetryCount;
    /**
     * Incremented on each native or web open, on each stop and on destroy.
     */
    public long sessionVersion;
    /**
     * Set at the start of onDestroy so refreshState returns early and updatePlaybackState stops
     * reposting the notification during teardown.
     */
    public boolean destroyed;
    /**
     * Records that startForeground has been called; updatePlaybackState refreshes the notification
     * only while it is true, and stopPlayback and onDestroy clear it.
     */
    public boolean foregroundStarted;

    /**
     * Started-only service: binding returns null and every command arrives as an intent.
     */
    @Override public final IBinder onBind(Intent intent) { return null; }
    /**
     * Creates the notification channel on API 26 and up, a music-configured ExoPlayer that manages
     * audio focus, pauses when output becomes noisy and holds a network wake lock, and an inactive
     * media session. instance is published only after all of these exist, so static callers never
     * see a half-built service.
     */
    @Override @SuppressWarnings("deprecation")
    public final void onCreate() {
        super.onCreate();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            final String name = getString(R.string.media_playback_channel);
            final NotificationChannel channel = new NotificationChannel(
                    "appbuilder_media_playback",
                    name,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.media_playback_channel_description));
            channel.setShowBadge(false);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        // Built here on the main thread, so player calls in this class belong on the main looper;
        // getStatus depends on this.
        player = new ExoPlayer.Builder(this).build();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA)
                .build(), true);
        player.setHandleAudioBecomingNoisy(true);
        player.setWakeMode(C.WAKE_MODE_NETWORK);

        player.addListener(playerListener);
        mediaSession = new MediaSession(this, "AppBuilderMediaSession");
        mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new SessionCallback(this));
        // The session stays inactive until a native or web playlist is opened.
        mediaSession.setActive(false);
        instance = this;
        startPending = false;
        // Overwrites any earlier snapshot with the fresh idle state and empty playlist.
        persistState();
    }

    /**
     * Routes one intent action to its handler using the optional JSON payload extra; a missing
     * intent or extra gives an empty payload, and an unknown or empty action falls to the final
     * branch. Any exception sets state error, with INVALID_ARGUMENT for IllegalArgumentException
     * (such as a bad repeatMode) and MEDIA_PLAYBACK_ERROR otherwise (such as a JSONException for a
     * missing positionMs). START_NOT_STICKY keeps the system from recreating the service after it
     * is killed.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        try {
            final String action = intent == null ? "" : intent.getAction();
            final String payloadText = intent == null ? null : intent.getStringExtra("payload");
            final JSONObject payload = new JSONObject(payloadText == null ? "{}" : payloadText);
            // A stop tagged ifMode web is dropped while native playback is active, so a stop meant
            // for web mirroring leaves native audio running; it returns before any foreground
            // promotion.
            if ("appbuilder.media.STOP".equals(action) && "web".equals(payload.optString("ifMode")) && !webMode) {
                return START_NOT_STICKY;
            }
            // Every non-stop command posts or refreshes the foreground notification before acting,
            // which a service launched through startForegroundService must do promptly.
            if (!"appbuilder.media.STOP".equals(action)) startForegroundNotification();

            if ("appbuilder.media.OPEN".equals(action) || "appbuilder.media.SET_PLAYLIST".equals(action)) {
                // OPEN and SET_PLAYLIST behave the same; mode web selects mirroring, any other
                // mode a native playlist.
                if ("web".equals(payload.optString("mode"))) openWeb(payload);
                else openPlaylist(payload);
            } else if ("appbuilder.media.PLAY".equals(action)) {
                play();
            } else if ("appbuilder.media.PAUSE".equals(action)) {
                pause();
            } else if ("appbuilder.media.SEEK".equals(action)) {
                seekTo(payload.getLong("positionMs"));
            } else if ("appbuilder.media.NEXT".equals(action)) {
                skipNext();
            } else if ("appbuilder.media.PREVIOUS".equals(action)) {
                skipPrevious();
            } else if ("appbuilder.media.SKIP_TO".equals(action)) {
                skipTo(payload.getInt("index"));
            } else if ("appbuilder.media.REPEAT".equals(action)) {
                // repeatMode is read before the mode check, so a missing key fails even in web
                // mode, where the value is otherwise ignored.
                final String mode = payload.getString("repeatMode");
                if (!webMode && player != null) {
                    validateRepeatMode(mode);
                    // one maps to REPEAT_MODE_ONE, all to REPEAT_MODE_ALL and off to
                    // REPEAT_MODE_OFF; validation has already rejected any other string.
                    player.setRepeatMode("one".equals(mode) ? Player.REPEAT_MODE_ONE
                            : "all".equals(mode) ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
                    refreshState();
                }
            } else if ("appbuilder.media.SHUFFLE".equals(action)) {
                final boolean enabled = payload.getBoolean("enabled");
                if (!webMode && player != null) {
                    player.setShuffleModeEnabled(enabled);
                    refreshState();
                }
            } else if ("appbuilder.media.METADATA".equals(action)) {
                updateItemMetadata(payload);
            } else if ("appbuilder.media.STOP".equals(action)) {
                // The web side is told to stop before the mirrored session is torn down locally.
                if (webMode) emitWebCommand("stop", new JSONObject());
                stopPlayback();
            } else if (!webMode && (player == null || player.getMediaItemCount() == 0)) {
                stopPlayback();
            }
            // A native transport command without loaded items leaves nothing to keep the service alive.
            if (!webMode && !"appbuilder.media.OPEN".equals(action) && !"appbuilder.media.SET_PLAYLIST".equals(action)
                    && !"appbuilder.media.STOP".equals(action)
                    && (player == null || player.getMediaItemCount() == 0)) {
                stopPlayback();
            }
        } catch (Exception launchFailure) {
            state = "error";
            // IllegalArgumentException is the validation failure type used by validateRepeatMode
            // and dispatchCommand, so it is reported separately from playback failures.
            error = launchFailure instanceof IllegalArgumentException
                    ? "INVALID_ARGUMENT" : "MEDIA_PLAYBACK_ERROR";
            updatePlaybackState();
            // The service shuts down only when nothing is loaded; a failure with items still
            // queued keeps it alive in error state with its notification.
            if (player == null || player.getMediaItemCount() == 0) {
                final String failure = error;
                stopPlayback();
                // stopPlayback saves a plain stop; the failure is saved over it for getStatus.
                state = "error"; error = failure; persistState();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        // destroyed and the version bump come first, before anything is released, so later
        // refreshState or updatePlaybackState calls see the teardown.
        destroyed = true;
        sessionVersion++;
        mainHandler.removeCallbacksAndMessages(null);
        instance = null;
        startPending = false;
        if (player != null) {
            // The listener is removed before release so the player's final events are not
            // delivered to this service.
            player.removeListener(playerListener);
            player.release();
            player = null;
        }
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
            mediaSession = null;
        }
        stopForeground(true);
        foregroundStarted = false;
        super.onDestroy();
    }

    /**
     * Replaces whatever is loaded with a native playlist canonicalised by
     * PlaylistJson.buildPlaylist. Every item is converted to a MediaItem before the player is
     * stopped, so a malformed item throws with the player untouched. The player is then reset, set
     * to the canonical repeat, shuffle, start index and position, the session, queue and metadata
     * are published in state preparing, and playback starts only when autoPlay is true.
     */
    public final void openPlaylist(JSONObject payload) throws JSONException {
        final JSONObject canonical = PlaylistJson.buildPlaylist(payload);
        webMode = false;
        final JSONArray items = canonical.getJSONArray("items");
        final java.util.ArrayList<androidx.media3.common.MediaItem> mediaItems = new java.util.ArrayList<>(items.length());
        for (int index = 0; index < items.length(); index++) {
            final JSONObject item = items.getJSONObject(index);
            final androidx.media3.common.MediaMetadata metadata = new androidx.media3.common.MediaMetadata.Builder()
                    .setTitle(item.optString("title", ""))
                    .setArtist(item.optString("artist", ""))
                    .setAlbumTitle(item.optString("album", ""))
                    .setArtworkUri(item.optString("artworkUrl", "").isEmpty() ? null
                            : Uri.parse(item.optString("artworkUrl", "")))
                    .build();
            mediaItems.add(new androidx.media3.common.MediaItem.Builder()
                    .setMediaId(item.optString("id", ""))
                    .setUri(item.optString("url", ""))
                    .setMimeType(PlaylistJson.isHlsSource(item) ? MimeTypes.APPLICATION_M3U8 : nullIfEmpty(item.optString("mimeType", "")))
                    .setMediaMetadata(metadata)
                    .build());
        }
        sessionVersion++;
        mainHandler.removeCallbacksAndMessages(null);
        // Reserialising makes a deep copy, so later in-place edits such as updateItemMetadata's do
        // not reach the canonical object.
        networkRetryCount = 0; reconnecting = false; error = ""; playlist = new JSONArray(items.toString());
        // Stopping and clearing first ensures nothing from the previous queue stays loaded when
        // the new items are set.
        player.stop();
        player.clearMediaItems();
        final String repeat = canonical.getString("repeatMode");
        player.setRepeatMode("one".equals(repeat) ? Player.REPEAT_MODE_ONE
                : "all".equals(repeat) ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
        player.setShuffleModeEnabled(canonical.getBoolean("shuffle"));
        // startPositionMs applies to the item at startIndex; startIndex 2 with 30000 begins the
        // third item at 30 seconds.
        player.setMediaItems(mediaItems, canonical.getInt("startIndex"), canonical.getLong("startPositionMs"));
        mediaSession.setActive(true);
        updateQueue();
        updateMetadata();
        // Reported as preparing, with the session already active, before prepare is called.
        state = "preparing";
        updatePlaybackState();
        player.prepare();
        // With autoPlay false the player is prepared but does not start playing.
        if (canonical.getBoolean("autoPlay")) player.play();
    }

    /**
     * Switches to mirroring: the local player is emptied and only the items, start index, position
     * and duration canonicalised by PlaylistJson.buildWebPlaylist are kept. With no local player
     * to report it, state is derived from autoPlay as playing or paused.
     */
    public final void openWeb(JSONObject payload) throws JSONException {
        final JSONObject canonical = PlaylistJson.buildWebPlaylist(payload);
        sessionVersion++;
        mainHandler.removeCallbacksAndMessages(null);
        webMode = true; reconnecting = false;
        player.stop(); player.clearMediaItems();
        playlist = new JSONArray(canonical.getJSONArray("items").toString());
        webStartIndex = canonical.getInt("startIndex");
        webPositionMs = canonical.getLong("positionMs");
        webDurationMs = canonical.getLong("durationMs");
        state = canonical.getBoolean("autoPlay") ? "playing" : "paused";
        error = "";
        mediaSession.setActive(true);
        updateQueue();
        updateMetadata();
        updatePlaybackState();
    }
    /**
     * In web mode the command is only forwarded. Natively it needs loaded items, cancels pending
     * mainHandler work and the reconnecting flag, reactivates the session and reposts the
     * foreground notification before starting playback.
     */
    public final void play() {
        if (webMode) { emitWebCommand("play", new JSONObject()); return; }
        if (player == null || player.getMediaItemCount() == 0) return;
        reconnecting = false; mainHandler.removeCallbacksAndMessages(null);
        mediaSession.setActive(true); startForegroundNotification(); player.play(); refreshState();
    }

    public final void pause() {
        if (webMode) { emitWebCommand("pause", new JSONObject()); return; }
        if (player == null || player.getMediaItemCount() == 0) return;
        reconnecting = false; mainHandler.removeCallbacksAndMessages(null);
        // Sets paused directly instead of deriving it in refreshState, so the session and snapshot
        // show paused even if the player is still buffering.
        player.pause(); state = "paused"; updatePlaybackState();
    }

    /**
     * Native seeks are clamped: negatives become 0 and, when the duration is known, positions past
     * the end become the duration. Example: -500 seeks to 0; 400000 on a 180000 ms track seeks to
     * 180000; with unknown duration (validPosition gives 0) 400000 passes through. Web seeks are
     * forwarded unclamped.
     */
    public final void seekTo(long requested) {
        if (webMode) {
            try { emitWebCommand("seekTo", new JSONObject().put("positionMs", requested)); }
            catch (Exception ignored) {}
            return;
        }
        if (player == null || player.getMediaItemCount() == 0) return;
        final long duration = validPosition(player.getDuration());
        final long bounded = Math.max(0L, requested);
        final long target = duration > 0L ? Math.min(bounded, duration) : bounded;
        player.seekTo(target);
        refreshState();
    }

    public final void skipNext() { if (webMode) emitWebCommand("next", new JSONObject());
    else if (player != null && player.getMediaItemCount() != 0) {
        // hasNextMediaItem takes repeat and shuffle order into account; at the last item with
        // repeat off nothing moves, but the state is still refreshed.
        if (player.hasNextMediaItem()) player.seekToNextMediaItem();
        refreshState(); } }

    public final void skipPrevious() {
        if (webMode) emitWebCommand("previous", new JSONObject());
        else if (player != null && player.getMediaItemCount() != 0) {
            // Example: 5000 ms into item 2 restarts item 2; 1000 ms into item 2 goes to item 1; on
            // the first item with repeat off it always restarts.
            if (player.getCurrentPosition() > PREVIOUS_RESTART_WINDOW_MS || !player.hasPreviousMediaItem()) {
                player.seekTo(0L);
            } else {
                player.seekToPreviousMediaItem();
            }
            refreshState();
        }
    }

    /**
     * Native out-of-range indexes are ignored without error; in web mode the raw index is
     * forwarded unchecked.
     */
    public final void skipTo(int requested) {
        if (webMode) { try { emitWebCommand("skipTo", new JSONObject().put("index", requested)); } catch (Exception ignored) {} return; }
        if (player != null && requested >= 0 && requested < player.getMediaItemCount()) {
            player.seekTo(requested, 0L); refreshState();
        }
    }
    /**
     * Derives the string state from the player in priority order: the reconnecting flag, then
     * buffering, ended, idle with no items, actively playing, and finally paused whenever items
     * are loaded. If none match, state keeps its previous value. Web mode is skipped because its
     * state comes from the web side through updateItemMetadata.
     */
    public final void refreshState() {
        if (player == null || destroyed || webMode) return;
        if (reconnecting) state = "reconnecting";
        else if (player.getPlaybackState() == Player.STATE_BUFFERING) state = "preparing";
        else if (player.getPlaybackState() == Player.STATE_ENDED) state = "completed";
        else if (player.getPlaybackState() == Player.STATE_IDLE && player.getMediaItemCount() == 0) state = "idle";
        else if (player.isPlaying()) state = "playing";
        else if (player.getMediaItemCount() > 0) state = "paused";
        updateMetadata(); updatePlaybackState();
    }

    /**
     * Maps state to a framework PlaybackState with a fixed set of allowed actions, the current
     * position and a speed of 1 or 0, so controllers advance the position only while playing;
     * elapsedRealtime stamps when the position was sampled. It then saves the snapshot and, once
     * foreground has started, reposts the notification under the same id so its buttons match the
     * new state.
     */
    public final void updatePlaybackState() {
        if (mediaSession != null) {
            int stateCode = PlaybackState.STATE_NONE;
            if ("preparing".equals(state) || "reconnecting".equals(state)) stateCode = PlaybackState.STATE_BUFFERING;
            else if ("playing".equals(state)) stateCode = PlaybackState.STATE_PLAYING;
            else if ("paused".equals(state)) stateCode = PlaybackState.STATE_PAUSED;
            else if ("completed".equals(state)) stateCode = PlaybackState.STATE_STOPPED;
            else if ("error".equals(state)) stateCode = PlaybackState.STATE_ERROR;
            else if ("stopped".equals(state)) stateCode = PlaybackState.STATE_STOPPED;

            final long position = webMode ? webPositionMs : player == null ? 0L : validPosition(player.getCurrentPosition());
            final PlaybackState.Builder builder = new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                            | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_SKIP_TO_NEXT
                            | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_QUEUE_ITEM
                            | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_STOP)
                    .setState(stateCode, position, webMode ? ("playing".equals(state) ? 1f : 0f) : player != null && player.isPlaying() ? 1f : 0f, SystemClock.elapsedRealtime());
            // Buffered position is read from the player whenever one exists, web mode included.
            if (player != null) builder.setBufferedPosition(validPosition(player.getBufferedPosition()));
            if ("error".equals(state)) builder.setErrorMessage(getString(R.string.media_state_error));
            mediaSession.setPlaybackState(builder.build());
        }
        persistState();
        if (foregroundStarted && !destroyed) startForeground(NOTIFICATION_ID, buildNotification());
    }

    /**
     * Publishes the current playlist item to the session, or clears the metadata when no item is
     * current. Duration is added only when positive, so an unknown duration (TIME_UNSET, folded to
     * 0 by validPosition) omits the key rather than reporting zero length.
     */
    public final void updateMetadata() {
        if (mediaSession == null) return;
        final JSONObject item = getCurrentItem();
        if (item == null) { mediaSession.setMetadata(null); return; }
        final MediaMetadata.Builder builder = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, item.optString("id", ""))
                .putString(MediaMetadata.METADATA_KEY_TITLE, item.optString("title", ""))
                .putString(MediaMetadata.METADATA_KEY_ARTIST, item.optString("artist", ""))
                .putString(MediaMetadata.METADATA_KEY_ALBUM, item.optString("album", ""));
        final String art = item.optString("artworkUrl", "");
        if (!art.isEmpty()) builder.putString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI, art);
        final long duration = webMode ? webDurationMs : player == null ? 0L : validPosition(player.getDuration());
        if (duration > 0L) builder.putLong(MediaMetadata.METADATA_KEY_DURATION, duration);
        mediaSession.setMetadata(builder.build());
    }

    /**
     * Rebuilds the session queue from playlist, using each array index as the queue item id, which
     * is the id the framework passes back on a skip-to-queue-item request. Non-object entries are
     * skipped but still use up their index, keeping ids aligned with playlist positions. A missing
     * item id defaults to track-N, such as track-3 for the fourth entry.
     */
    public final void updateQueue() {
        if (mediaSession == null) return;
        final ArrayList<MediaSession.QueueItem> queue = new ArrayList<>(playlist.length());
        for (int i = 0; i < playlist.length(); i++) {
            final JSONObject item = playlist.optJSONObject(i);
            if (item == null) continue;
            final MediaDescription.Builder description = new MediaDescription.Builder()
                    .setMediaId(item.optString("id", "track-" + i)).setTitle(item.optString("title", ""))
                    .setSubtitle(item.optString("artist", ""))
                    .setDescription(item.optString("album", ""));
            // Web items get no media URI because this service does not play their audio.
            if (!webMode) description.setMediaUri(Uri.parse(item.optString("url", "")));
            final String art = item.optString("artworkUrl", "");
            if (!art.isEmpty()) description.setIconUri(Uri.parse(art));
            queue.add(new MediaSession.QueueItem(description.build(), i));
        }
        mediaSession.setQueue(queue);
        mediaSession.setQueueTitle(getString(R.string.media_playlist));
    }

    /**
     * Merges a partial update into the current item and republishes queue, metadata and playback
     * state. In web mode it first takes position, duration and state from the payload, and a
     * reported state of stopped tears the service down. Only title, artist, album and artworkUrl
     * are copied, each only when present. A web-tagged update is dropped while native playback
     * runs.
     */
    public final void updateItemMetadata(JSONObject payload) throws JSONException {
        if ("web".equals(payload.optString("mode")) && !webMode) return;
        final JSONObject canonical = webMode ? PlaylistJson.buildWebState(payload) : PlaylistJson.buildMetadata(payload);
        if (webMode) {
            if (canonical.has("positionMs")) webPositionMs = canonical.getLong("positionMs");
            if (canonical.has("durationMs")) webDurationMs = canonical.getLong("durationMs");
            // Returning right away avoids republishing after stopPlayback has emptied the playlist
            // and stopped the service.
            if ("stopped".equals(canonical.optString("state"))) { stopPlayback(); return; }
            if (canonical.has("state")) state = canonical.getString("state");
        }
        final int index = getCurrentIndex();
        final JSONObject current = getCurrentItem();
        if (current == null || index < 0) return;
        final String[] fields = new String[] { "title", "artist", "album", "artworkUrl" };
        for (String field : fields) {
            if (canonical.has(field)) current.put(field, canonical.getString(field));
        }
        playlist.put(index, current);
        updateQueue();
        updateMetadata();
        updatePlaybackState();
    }

    /**
     * Full teardown to a stopped service: cancels pending handler work, empties player, playlist,
     * queue and metadata, resets every web field, saves state stopped, leaves foreground and calls
     * stopSelf. A caller wanting a different final snapshot, like the error path in
     * onStartCommand, has to write it after this returns.
     */
    public final void stopPlayback() {
        sessionVersion++;
        reconnecting = false; mainHandler.removeCallbacksAndMessages(null);
        if (player != null) { player.stop(); player.clearMediaItems(); }
        playlist = new JSONArray();
        webMode = false; webStartIndex = -1; webPositionMs = 0; webDurationMs = 0;
        if (mediaSession != null) {
            mediaSession.setActive(false); mediaSession.setQueue(null); mediaSession.setMetadata(null);
        }
        state = "stopped"; error = ""; persistState(); stopForeground(true); foregroundStarted = false; stopSelf();
    }

    /**
     * Builds the transport notification from the current item and state. Each button is a
     * PendingIntent that restarts this service with a command action, so taps pass through
     * onStartCommand like any other command; the play/pause slot switches action, icon and label
     * on the playing flag. The title falls back to the app name and the text to the artist or else
     * a localized state label. It is ongoing only while playing, preparing or reconnecting, and
     * dismissing it sends STOP.
     */
    public final Notification buildNotification() {
        // CLEAR_TOP with SINGLE_TOP brings an existing main activity forward instead of stacking a
        // new one.
        final Intent open = new Intent(this, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent openApp = PendingIntent.getActivity(this, 2108, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        final PendingIntent previous = createCommandIntent("appbuilder.media.PREVIOUS", 2109);
        final boolean playing = webMode ? "playing".equals(state) : player != null && player.isPlaying();
        final PendingIntent playPause = createCommandIntent(playing ? "appbuilder.media.PAUSE" : "appbuilder.media.PLAY", 2110);
        final PendingIntent next = createCommandIntent("appbuilder.media.NEXT", 2111);
        final PendingIntent stop = createCommandIntent("appbuilder.media.STOP", 2112);
        final JSONObject item = getCurrentItem();
        String title = item == null ? getString(R.string.app_name) : item.optString("title", "");
        if (title.isEmpty()) title = getString(R.string.app_name);
        final String contentText = item == null ? "" : item.optString("artist", "");
        final String fallback = contentText.isEmpty()
                ? (("playing".equals(state)) ? getString(R.string.media_state_playing)
                : ("paused".equals(state)) ? getString(R.string.media_state_paused)
                : ("preparing".equals(state)) ? getString(R.string.media_state_preparing)
                : ("reconnecting".equals(state)) ? getString(R.string.media_state_reconnecting)
                : ("error".equals(state)) ? getString(R.string.media_state_error)
                : getString(R.string.media_state_ready))
                : contentText;

        final Notification.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder = MediaNotificationBuilder.createBuilder(this);
        } else {
            builder = new Notification.Builder(this);
        }
        // Action order matters: compact view indexes 0, 1 and 2 are previous, play/pause and next,
        // so stop appears only in the expanded notification.
        builder
                .setSmallIcon(R.drawable.ic_notification).setContentTitle(title)
                .setContentText(fallback).setContentIntent(openApp).setDeleteIntent(stop)
                .setOnlyAlertOnce(true)
                .setOngoing("playing".equals(state) || "preparing".equals(state)
                        || "reconnecting".equals(state))
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2))
                .addAction(android.R.drawable.ic_media_previous,
                        getString(R.string.media_action_previous), previous)
                .addAction(playing ? android.R.drawable.ic_media_pause
                                : android.R.drawable.ic_media_play,
                        playing ? getString(R.string.media_action_pause)
                                : getString(R.string.media_action_play),
                        playPause)
                .addAction(android.R.drawable.ic_media_next,
                        getString(R.string.media_action_next), next)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        getString(R.string.media_action_stop), stop);
        return builder.build();
    }

    /**
     * Immutable service PendingIntent carrying only an action and no payload extra, so
     * onStartCommand sees an empty payload for notification taps.
     */
    public final PendingIntent createCommandIntent(String action, int requestCode) {
        return PendingIntent.getService(this, requestCode,
                new Intent(this, AppMediaSessionService.class).setAction(action),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * startForeground runs on every call, which meets a pending startForegroundService requirement
     * and replaces the existing notification; the flag only records that foreground has begun.
     */
    private void startForegroundNotification() {
        final Notification notification = buildNotification();
        if (!foregroundStarted) { startForeground(NOTIFICATION_ID, notification); foregroundStarted = true; }
        else startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Returns the playlist object at the current index, or null when the index is -1 or past the
     * end, such as a web start index of 5 with three items.
     */
    public final JSONObject getCurrentItem() {
        final int index = getCurrentIndex();
        if (index < 0 || index >= playlist.length()) return null;
        return playlist.optJSONObject(index);
    }

    /**
     * Web mode reports webStartIndex; a native player with no items falls back to 0 if playlist
     * still has entries, else -1; otherwise the player's index, which matches playlist order
     * because items were added in that order, shuffle or not.
     */
    public final int getCurrentIndex() {
        if (webMode) return webStartIndex;
        if (player == null || player.getMediaItemCount() == 0) return playlist.length() > 0 ? 0 : -1;
        return player.getCurrentMediaItemIndex();
    }

    /**
     * Writes the status fields and the full playlist JSON with apply, so the write completes
     * asynchronously; any failure, including a JSONException from buildCurrentStatus, is swallowed
     * so this method never throws.
     */
    public final void persistState() {
        try {
            final JSONObject status = buildCurrentStatus();
            getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE).edit()
                    .putString("state", status.optString("state", "idle"))
                    .putString("error", status.optString("error", ""))
                    .putString("playlist", playlist.toString())
                    .putInt("currentIndex", status.optInt("currentIndex", -1))
                    .putLong("positionMs", status.optLong("positionMs", 0L))
                    .putLong("durationMs", status.optLong("durationMs", 0L))
                    .putLong("bufferedPositionMs", status.optLong("bufferedPositionMs", 0L))
                    .putString("repeatMode", status.optString("repeatMode", "off"))
                    .putBoolean("shuffle", status.optBoolean("shuffle", false)).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Reads live values from the player, or from the web fields in web mode, and passes them to
     * buildStatus. It touches the player, so it must run on the main thread, which is why
     * getStatus posts to the main looper from other threads.
     */
    public final JSONObject buildCurrentStatus() throws JSONException {
        final JSONObject item = getCurrentItem();
        final long position = webMode ? webPositionMs : player == null ? 0L : validPosition(player.getCurrentPosition());
        final long duration = webMode ? webDurationMs : player == null ? 0L : validPosition(player.getDuration());
        final long buffered = player == null ? 0L : validPosition(player.getBufferedPosition());
        String repeatMode = "off";
        if (player != null) {
            final int mode = player.getRepeatMode();
            if (mode == Player.REPEAT_MODE_ONE) repeatMode = "one";
            else if (mode == Player.REPEAT_MODE_ALL) repeatMode = "all";
        }
        final boolean shuffle = player != null && player.getShuffleModeEnabled();
        final boolean playing = webMode ? "playing".equals(state) : player != null && player.isPlaying();
        return buildStatus(state, error, playlist, getCurrentIndex(), position, duration, buffered, repeatMode,
                shuffle, playing, player != null && player.isCurrentMediaItemLive(), item);
    }

    /**
     * With a live instance, returns its current status: directly on the main thread, or by posting
     * to the main looper and waiting up to three seconds, rethrowing any exception the build
     * raised. Without an instance, rebuilds the status from the saved snapshot, with isPlaying and
     * isLive always false.
     */
    public static JSONObject getStatus(Context context) throws Exception {
        final AppMediaSessionService service = instance;
        if (service != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return service.buildCurrentStatus();
            }
            final CountDownLatch latch = new CountDownLatch(1);
            final java.util.concurrent.atomic.AtomicReference<JSONObject> result =
                    new java.util.concurrent.atomic.AtomicReference<>();
            final java.util.concurrent.atomic.AtomicReference<Exception> failure =
                    new java.util.concurrent.atomic.AtomicReference<>();
            // Its own handler: a command clearing mainHandler meanwhile cannot drop this job.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    result.set(service.buildCurrentStatus());
                } catch (Exception error) {
                    failure.set(error);
                } finally {
                    latch.countDown();
                }
            });
            // On timeout the posted job may still run later, but its result is discarded.
            if (!latch.await(3, java.util.concurrent.TimeUnit.SECONDS)) {
                throw new IllegalStateException("Media status timed out.");
            }
            if (failure.get() != null) throw failure.get();
            return result.get();
        }
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        JSONArray playlist = new JSONArray();
        try {
            // A corrupt saved playlist string falls back to an empty list instead of failing the
            // call.
            playlist = new JSONArray(preferences.getString("playlist", "[]"));
        } catch (Exception ignored) {
            playlist = new JSONArray();
        }
        // The saved index is reported as is; if it lies outside the saved playlist, currentItem is
        // null while currentIndex keeps that value.
        final int currentIndex = preferences.getInt("currentIndex", playlist.length() > 0 ? 0 : -1);
        final JSONObject currentItem = currentIndex < 0 || currentIndex >= playlist.length()
                ? null : playlist.optJSONObject(currentIndex);
        return buildStatus(
                preferences.getString("state", "idle"),
                preferences.getString("error", ""),
                playlist,
                currentIndex,
                preferences.getLong("positionMs", 0L),
                preferences.getLong("durationMs", 0L),
                preferences.getLong("bufferedPositionMs", 0L),
                preferences.getString("repeatMode", "off"),
                preferences.getBoolean("shuffle", false),
                false,
                false,
                currentItem);
    }

    /**
     * Validates and canonicalises input on the caller's side, so bad input throws here instead of
     * inside onStartCommand. Open and METADATA payloads go through PlaylistJson builders; SEEK
     * needs positionMs of zero or more, SKIP_TO an index inside the live playlist, REPEAT one of
     * off, one or all, SHUFFLE an enabled key. Returns a summary; for opens it adds itemCount and
     * startIndex from the canonical payload.
     */
    public static JSONObject dispatchCommand(Context context, String action, JSONObject input) throws JSONException {
        final JSONObject value = input == null ? new JSONObject() : input;
        final JSONObject payload;
        final boolean opening = "appbuilder.media.OPEN".equals(action)
                || "appbuilder.media.SET_PLAYLIST".equals(action);
        if (opening) {
            payload = "web".equals(value.optString("mode")) ? PlaylistJson.buildWebPlaylist(value)
                    : PlaylistJson.buildPlaylist(value);
        } else if ("appbuilder.media.METADATA".equals(action)) {
            payload = "web".equals(value.optString("mode")) ? PlaylistJson.buildWebState(value)
                    : PlaylistJson.buildMetadata(value);
        } else if ("appbuilder.media.SEEK".equals(action)) {
            payload = value;
            final long positionMs = PlaylistJson.optLong(payload, "positionMs", -1L);
            // A missing positionMs defaults to -1 and is rejected like a negative value.
            if (positionMs < 0) throw new IllegalArgumentException("positionMs must be zero or greater.");
        } else if ("appbuilder.media.SKIP_TO".equals(action)) {
            payload = value;
            final int index = PlaylistJson.optInt(payload, "index", -1);
            if (index < 0) throw new IllegalArgumentException("index must be zero or greater.");
            final AppMediaSessionService active = instance;
            // The playlist range check applies only when a service exists; with none, any
            // non-negative index passes here.
            if (active != null && (index < 0 || index >= active.playlist.length())) {
                throw new IllegalArgumentException("index is outside the playlist.");
            }
        } else if ("appbuilder.media.REPEAT".equals(action)) {
            payload = new JSONObject();
            final String mode = value.optString("repeatMode", "");
            validateRepeatMode(mode);
            payload.put("repeatMode", mode);
        } else if ("appbuilder.media.SHUFFLE".equals(action)) {
            if (!value.has("enabled")) throw new IllegalArgumentException("enabled is required.");
            payload = new JSONObject().put("enabled",
                    PlaylistJson.optBoolean(value, "enabled", false));
        } else {
            payload = value;
        }

        // With no running or starting service, non-open commands are not sent at all; the result
        // says queued false and state idle, so PLAY after the service stopped starts nothing.
        if (!opening && instance == null && !startPending) {
            return new JSONObject().put("queued", false).put("action", action).put("state", "idle");
        }
        final Intent intent = new Intent(context, AppMediaSessionService.class)
                .setAction(action).putExtra("payload", payload.toString());
        // Set before launching so a command dispatched right after this open, before onCreate
        // runs, is still delivered; reset if the launch throws.
        if (opening) startPending = true;
        try {
            // Opens, and any command while no instance exists, use startForegroundService on API
            // 26 and up; commands to a running instance use plain startService.
            if (opening || instance == null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    context.startForegroundService(intent);
                } else {
                    context.startService(intent);
                }
            } else {
                context.startService(intent);
            }
        } catch (RuntimeException launchFailure) {
            if (opening) startPending = false;
            throw launchFailure;
        }
        // queued only means delivery was requested; STOP reports stopping, every other action
        // queued.
        final JSONObject result = new JSONObject().put("queued", true).put("action", action)
                .put("state", "appbuilder.media.STOP".equals(action)
                ? "stopping" : "queued");
        if (opening) {
            result.put("opened", true).put("itemCount", payload.getJSONArray("items").length())
                    .put("startIndex", payload.getInt("startIndex"));
        }
        return result;
    }

    /**
     * Wraps the action and its details in one JSON event for AppNativeController.emitMediaCommand;
     * failures are swallowed, so web commands are fire-and-forget.
     */
    public static void emitWebCommand(String action, JSONObject details) {
        try {
            AppNativeController.emitMediaCommand(new JSONObject()
                    .put("action", action).put("details", details));
        } catch (Exception ignored) {}
    }

    /**
     * One status shape for live and saved reads. error appears only when non-empty, and the item
     * fields (a deep copy of the item, url, title, artist, album and a contentType of hls or
     * audio) appear only when an item is current, so callers must treat those keys as optional.
     */
    public static JSONObject buildStatus(String state, String error, JSONArray playlist, int currentIndex,
                                  long positionMs, long durationMs, long bufferedMs, String repeatMode,
                                  boolean shuffle, boolean playing, boolean live,
                                  JSONObject item) throws JSONException {
        final JSONObject status = new JSONObject()
                .put("state", state).put("positionMs", positionMs).put("durationMs", durationMs)
                .put("bufferedPositionMs", bufferedMs).put("currentIndex", currentIndex)
                .put("itemCount", playlist == null ? 0 : playlist.length())
                .put("repeatMode", repeatMode).put("shuffle", shuffle)
                .put("isPlaying", playing).put("isLive", live);
        if (error != null && !error.isEmpty()) status.put("error", error);
        if (item != null) {
            status.put("currentItem", new JSONObject(item.toString()))
                    .put("url", item.optString("url", "")).put("title", item.optString("title", ""))
                    .put("artist", item.optString("artist", ""))
                    .put("album", item.optString("album", ""))
                    .put("contentType", PlaylistJson.isHlsSource(item) ? "hls" : "audio");
        }
        return status;
    }

    /**
     * Accepts exactly the three lowercase strings; anything else, null or empty included, throws
     * IllegalArgumentException, which onStartCommand reports as INVALID_ARGUMENT.
     */
    public static void validateRepeatMode(String repeatMode) {
        if (!"off".equals(repeatMode) && !"one".equals(repeatMode) && !"all".equals(repeatMode)) {
            throw new IllegalArgumentException("repeatMode must be off, one, or all.");
        }
    }

    /**
     * Maps C.TIME_UNSET and any negative value to 0, so an unknown duration reads as 0 and seekTo
     * skips its upper clamp.
     */
    public static long validPosition(long value) {
        return value == androidx.media3.common.C.TIME_UNSET || value < 0L ? 0L : value;
    }

    /**
     * Used for the MIME type, so an empty value leaves the MediaItem with no explicit type.
     */
    private static String nullIfEmpty(String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
