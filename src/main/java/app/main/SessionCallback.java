package app.main;

import android.media.session.MediaSession;

import org.json.JSONObject;

/**
 * Routes media-button, headset and lock-screen controls to the service, the same way the
 * notification's actions do.
 */
public final class SessionCallback extends MediaSession.Callback {
    public final AppMediaSessionService service;

    public SessionCallback(AppMediaSessionService service) {
        this.service = service;
    }

    @Override public void onPlay() { service.play(); }
    @Override public void onPause() { service.pause(); }
    @Override public void onSeekTo(long position) { service.seekTo(position); }
    @Override public void onSkipToNext() { service.skipNext(); }
    @Override public void onSkipToPrevious() { service.skipPrevious(); }
    @Override public void onSkipToQueueItem(long id) { service.skipTo((int) id); }

    @Override
    public void onStop() {
        // As for the STOP action: the page is told first because stopPlayback clears webMode.
        if (service.webMode) AppMediaSessionService.emitWebCommand("stop", new JSONObject());
        service.stopPlayback();
    }
}
