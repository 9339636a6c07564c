/*
 * Groups a copy-on-write listener set, which can be iterated while others add or remove without
 * locking, with a volatile Context whose latest write is seen by every thread.
 */
package app.util.listeners;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArraySet;

public final class ListenerHolder {
   public final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet<>();
   public volatile Context dispatcher;
}
