/*
 * Forwards media3 player events to AppMediaSessionService, refreshing its state and, on item
 * changes, its metadata, unless the service is destroyed. Network playback errors become timed
 * retries: each one raises networkRetryCount and posts a DelayedPrepare that carries the current
 * sessionVersion and play-when-ready flag. Other errors, or a fourth network error in a row, set
 * the service state to error. Reaching STATE_READY resets the count.
 */
package app.main;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

public final class MediaSessionPlayerListener implements androidx.media3.common.Player.Listener {
    public final AppMediaSessionService service;

    public MediaSessionPlayerListener(AppMediaSessionService service) {
        this.service = service;
    }

    @Override public void onIsPlayingChanged(boolean playing) { if (!service.destroyed) service.refreshState(); }
    @Override public void onRepeatModeChanged(int value) { if (!service.destroyed) service.refreshState(); }
    /**
     * STATE_READY resets networkRetryCount, the retry count used by onPlayerError, so a later error gets a fresh three
     * retries.
     */
    @Override public void onPlaybackStateChanged(int state) { if (!service.destroyed) { if (state == Player.STATE_READY) service.networkRetryCount = 0; service.refreshState(); } }
    @Override public void onShuffleModeEnabledChanged(boolean enabled) { if (!service.destroyed) service.refreshState(); }
    /**
     * Metadata is updated first, then the playback state is refreshed.
     */
    @Override public void onMediaItemTransition(androidx.media3.common.MediaItem item, int reason) { if (!service.destroyed) { service.updateMetadata(); service.refreshState(); } }
    @Override public void onPositionDiscontinuity(androidx.media3.common.Player.PositionInfo oldPosition, androidx.media3.common.Player.PositionInfo newPosition, int reason) { if (!service.destroyed) service.refreshState(); }

    @Override
    public void onPlayerError(androidx.media3.common.PlaybackException exception) {
        AppMediaSessionService svc = service;
        // In webMode errors are ignored completely and the service state does not change.
        if (svc.destroyed || svc.webMode) return;
        int code = exception.errorCode;
        // Retry these error codes up to three times with a doubling delay
        if ((code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED || code == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
            || code == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) && svc.networkRetryCount < 3
            && svc.player != null && svc.player.getMediaItemCount() > 0) {
            String detail = exception.getErrorCodeName();
            // sessionVersion and playWhenReady are read now and handed to the delayed task, not
            // read again when it runs.
            long version = svc.sessionVersion;
            boolean ready = svc.player.getPlayWhenReady();
            int retry = svc.networkRetryCount;
            svc.networkRetryCount = retry + 1;
            svc.reconnecting = true;
            svc.state = "reconnecting";
            svc.error = detail;
            svc.updatePlaybackState();
            // The delay is 1000 << retry: 1 s, 2 s, then 4 s. After that networkRetryCount is 3, and the
            // next error takes the error branch.
            svc.mainHandler.postDelayed(new DelayedPrepare(svc, version, ready), 1000L << retry);
        } else {
            // reconnecting is cleared here, so a failed last retry leaves the state as error and
            // not as reconnecting.
            svc.reconnecting = false;
            svc.state = "error";
            svc.error = exception.getErrorCodeName();
            svc.updatePlaybackState();
        }
    }
}
