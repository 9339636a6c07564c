package app.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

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

  public WebCacheSync(MainActivity activity, OfflineCache cache) {
    kind = 0;
    mainTarget = new Handler(Looper.getMainLooper());
    store = activity.getSharedPreferences(PREF, 0);
    this.target = cache;
  }

  /**
   * applied_version is recorded and applied runs only when removal succeeded. Any scope other than
   * ALL or URLS records the version without removing anything.
   */
  public void applyCacheClear(FallbackTimestampedEvent event, DispatchRunnable2 applied) {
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
   * Casts target to e3.d0_2. Kind 0 holds an OfflineCache there and kind 3 a String, so this must
   * not run for them. Both flags true are posted directly without the timeout.
   */
  public void postLockUpdate(boolean enabled, boolean requested) {
    e3.d0_2 handler = (e3.d0_2) target;
    if (enabled && requested) {
      handler.d(new e3.i0_2(this, enabled, requested, 0));
      return;
    }
    // The flag is cleared by whichever runs first: the posted update or the one-second timeout.
    AtomicBoolean pending = new AtomicBoolean(true);
    e3.d0_2 mainHandler = (e3.d0_2) mainTarget;
    androidx.activity.k_2 timeout = new androidx.activity.k_2(7, this, pending);
    mainHandler.a.postDelayed(timeout, 1000L);
    handler.d(new e3.j0_2(this, pending, enabled, requested, 0));
  }

  /**
   * Same flow as postLockUpdate, but with variant 1 and timeout task 9.
   */
  public void postAlternateLockUpdate(boolean enabled, boolean requested) {
    e3.d0_2 handler = (e3.d0_2) target;
    if (enabled && requested) {
      handler.d(new e3.i0_2(this, enabled, requested, 1));
      return;
    }
    AtomicBoolean pending = new AtomicBoolean(true);
    e3.d0_2 mainHandler = (e3.d0_2) mainTarget;
    androidx.activity.k_2 timeout = new androidx.activity.k_2(9, this, pending);
    mainHandler.a.postDelayed(timeout, 1000L);
    handler.d(new e3.j0_2(this, pending, enabled, requested, 1));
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
  public WebCacheSync(AppMediaSessionService service, Looper looper, e3.b0_2 clock, int kind) {
    this.kind = kind;
    switch (kind) {
      case 2:
        store = new n6.u_2(service.getApplicationContext());
        target = clock.a(looper, null);
        mainTarget = clock.a(Looper.getMainLooper(), null);
        return;
      default:
        store = new n6.l_2(4, service.getApplicationContext(), false);
        target = clock.a(looper, null);
        mainTarget = clock.a(Looper.getMainLooper(), null);
        return;
    }
  }

  /**
   * Kind 3 keeps context, name and callback in store, target and mainTarget.
   */
  public WebCacheSync(Context context, String name, h5.f0_2 callback, boolean active, boolean requested) {
    kind = 3;
    this.store = context;
    this.target = name;
    this.mainTarget = callback;
    this.active = active;
    this.requested = requested;
  }
}
