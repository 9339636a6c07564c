package app.main;

public final class DelayedPrepare implements Runnable {
  public final AppMediaSessionService service;
  public final long token;
  public final boolean playWhenReady;

  public DelayedPrepare(AppMediaSessionService service, long token, boolean playWhenReady) {
    this.service = service;
    this.token = token;
    this.playWhenReady = playWhenReady;
  }

  @Override
  public final void run() {
    AppMediaSessionService current = this.service;
    // Skip if the service is gone or a newer session has replaced this one.
    if (current.destroyed || token != current.sessionVersion) {
      return;
    }
    // Also returns when there is no player or it holds no media items.
    if (current.player == null || current.player.getMediaItemCount() == 0) {
      return;
    }
    // State is updated and published as "preparing" before prepare() is called.
    current.reconnecting = false;
    current.state = "preparing";
    current.updatePlaybackState();
    current.player.prepare();
    if (playWhenReady) {
      current.player.play();
    }
  }
}
