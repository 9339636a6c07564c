package app.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import androidx.media3.common.util.Clock;
import androidx.media3.common.util.HandlerWrapper;

import org.json.JSONArray;

import media.cache.OfflineCache;

/** Shared holder whose role is selected by {@link #kind}; each constructor fills the fields for one role. */
public final class WebCacheSync {
  /**
   * Renaming this file loses the stored applied_version.
   */
  private static final String PREF = "appbuilder_web_cache_v1";
  public final int kind;
  public final Object store;
  public final Object target;
  public final Object mainTarget;
  public boolean active;
  public boolean requested;
  /** Kind 0: set on teardown; late purge answers are then dropped. */
  public volatile boolean enabled;
  /** Kind 0: a purge script is running in the page. */
  public boolean running;
  /** Kind 0: the same objects as store and mainTarget. */
  public SharedPreferences prefs;
  public Handler handler;

  public WebCacheSync(MainActivity activity, OfflineCache cache) {
    kind = 0;
    mainTarget = new Handler(Looper.getMainLooper());
    store = activity.getSharedPreferences(PREF, 0);
    this.target = cache;
    this.prefs = (SharedPreferences) store;
    this.handler = (Handler) mainTarget;
  }

  /** Records a purge that has nothing to delete in the page (kind 0). */
  public void finish(AppUpdatePayload event, ArgumentDispatchRunnable applied) {
    applyCacheClear(event, applied);
  }

  /**
   * applied_version is recorded and applied runs only when removal succeeded. Any scope other than
   * ALL or URLS records the version without removing anything.
   */
  public void applyCacheClear(AppUpdatePayload event, ArgumentDispatchRunnable applied) {
    OfflineCache cache = (OfflineCache) target;
    JSONArray urlList = (JSONArray) event.urls;
    if ("ALL".equals(event.scope)) {
      if (!cache.removeMatching(null)) return;
    } else if ("URLS".equals(event.scope)) {
      ArrayList<String> urls = new ArrayList<>();
      for (int index = 0; index < urlList.length(); index++) urls.add(urlList.optString(index));
      if (!cache.removeMatching(urls)) return;
    }
    ((SharedPreferences) store).edit().putLong("applied_version", event.version).apply();
    applied.run();
  }

  /**
   * Casts target to HandlerWrapper. Kind 0 holds an OfflineCache there and kind 3 a String, so this must
   * not run for them. Both flags true are posted directly without the timeout.
   */
  public void postLockUpdate(boolean enabled, boolean requested) {
    HandlerWrapper handler = (HandlerWrapper) target;
    if (enabled && requested) {
      handler.post(new LockUpdateTask(this, enabled, requested, 0));
      return;
    }
    // The flag is cleared by whichever runs first: the posted update or the one-second timeout.
    AtomicBoolean pending = new AtomicBoolean(true);
    HandlerWrapper mainHandler = (HandlerWrapper) mainTarget;
    LockUpdateTask timeout = new LockUpdateTask(7, this, pending);
    mainHandler.postDelayed(timeout, 1000L);
    handler.post(new LockUpdateTask(this, pending, enabled, requested, 0));
  }

  /**
   * Same flow as postLockUpdate, but with variant 1 and timeout task 9.
   */
  public void postAlternateLockUpdate(boolean enabled, boolean requested) {
    HandlerWrapper handler = (HandlerWrapper) target;
    if (enabled && requested) {
      handler.post(new LockUpdateTask(this, enabled, requested, 1));
      return;
    }
    AtomicBoolean pending = new AtomicBoolean(true);
    HandlerWrapper mainHandler = (HandlerWrapper) mainTarget;
    LockUpdateTask timeout = new LockUpdateTask(9, this, pending);
    mainHandler.postDelayed(timeout, 1000L);
    handler.post(new LockUpdateTask(this, pending, enabled, requested, 1));
  }

  /**
   * Acts only when the value changes, and posts only while active. Kind 1 uses postLockUpdate;
   * every other kind uses the alternate variant.
   */
  public void setRequested(boolean requested) {
    switch (kind) {
      case 1:
        if (this.requested != requested) {
          this.requested = requested;
          if (active) {
            postLockUpdate(true, requested);
          }
        }
        return;
      default:
        if (this.requested != requested) {
          this.requested = requested;
          if (active) {
            postAlternateLockUpdate(true, requested);
          }
        }
        return;
    }
  }

  /**
   * Both branches build target on the given looper and mainTarget on the main looper. They differ
   * only in what store holds.
   */
  public WebCacheSync(AppMediaSessionService service, Looper looper, Clock clock, int kind) {
    this.kind = kind;
    switch (kind) {
      case 2:
        store = new PlaybackLock(service.getApplicationContext());
        target = clock.createHandler(looper, null);
        mainTarget = clock.createHandler(Looper.getMainLooper(), null);
        return;
      default:
        store = new PlaybackLock(4, service.getApplicationContext(), false);
        target = clock.createHandler(looper, null);
        mainTarget = clock.createHandler(Looper.getMainLooper(), null);
        return;
    }
  }

  /**
   * Kind 3 keeps context, name and callback in store, target and mainTarget.
   */
  public WebCacheSync(Context context, String name, Object callback, boolean active, boolean requested) {
    kind = 3;
    this.store = context;
    this.target = name;
    this.mainTarget = callback;
    this.active = active;
    this.requested = requested;
  }
}
