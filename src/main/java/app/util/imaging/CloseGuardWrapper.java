/*
 * Passes CloseGuardImpl calls straight to an android.util.CloseGuard, so open records the closer
 * name and warnIfOpen reports a guard that was opened but never closed.
 */
package app.util.imaging;

import android.util.CloseGuard;

public final class CloseGuardWrapper implements CloseGuardImpl {
   public final CloseGuard guard = new CloseGuard();

   @Override
   public final void close() {
      this.guard.close();
   }

   @Override
   public final void warnIfOpen() {
      this.guard.warnIfOpen();
   }

   @Override
   public final void open(String closer) {
      this.guard.open(closer);
   }
}
