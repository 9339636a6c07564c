package app.main;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lock updates of a playback WebCacheSync (kinds 1 and 2). The direct form applies the update on
 * the lock thread; the pending form applies it only if its one-second timeout has not run; the
 * timeout form (kinds 7 and 9), posted on the main thread, releases the lock when the lock thread
 * did not answer in time.
 */
public final class LockUpdateTask implements Runnable {
    public final int kind;
    public final WebCacheSync owner;
    public final AtomicBoolean pending;
    public final boolean enabled;
    public final boolean stayAwake;

    public LockUpdateTask(WebCacheSync owner, boolean enabled, boolean stayAwake, int variant) {
        this.kind = variant;
        this.owner = owner;
        this.pending = null;
        this.enabled = enabled;
        this.stayAwake = stayAwake;
    }

    public LockUpdateTask(WebCacheSync owner, AtomicBoolean pending, boolean enabled, boolean stayAwake, int variant) {
        this.kind = variant;
        this.owner = owner;
        this.pending = pending;
        this.enabled = enabled;
        this.stayAwake = stayAwake;
    }

    public LockUpdateTask(int kind, WebCacheSync owner, AtomicBoolean pending) {
        this.kind = kind;
        this.owner = owner;
        this.pending = pending;
        this.enabled = false;
        this.stayAwake = false;
    }

    @Override
    public void run() {
        PlaybackLock lock = (PlaybackLock) owner.store;
        if (pending == null || pending.getAndSet(false)) {
            lock.update(enabled, stayAwake);
        }
    }
}
