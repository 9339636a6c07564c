package app.main;

import android.app.Notification;

// Notification builder on the media playback channel.
public abstract class MediaNotificationBuilder {
  public static Notification.Builder createBuilder(AppMediaSessionService service) {
    // The two-argument constructor with a channel id needs API 26 or later.
    return new Notification.Builder(service, "appbuilder_media_playback");
  }
}
