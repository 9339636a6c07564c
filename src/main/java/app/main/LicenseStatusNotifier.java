/*
 * Runnable that delivers a CallbackArgument to the LicenseManager's host, cast to ConfigCallback,
 * through applyLicenseState. Both branches of the switch do the same thing, so kind does not
 * change the outcome.
 */
package app.main;

public final class LicenseStatusNotifier implements Runnable {
   public final int kind;
   public final LicenseManager billing;
   public final CallbackArgument callback;

   public LicenseStatusNotifier(LicenseManager billing, CallbackArgument callback, int kind) {
      this.kind = kind;
      this.billing = billing;
      this.callback = callback;
   }

   @Override
   public final void run() {
      ConfigCallback host;
      switch(kind) {
         case 0:
            host = (ConfigCallback) this.billing.host;
            host.applyLicenseState(callback);
            break;
         default:
            host = (ConfigCallback) this.billing.host;
            host.applyLicenseState(callback);
      }

   }
}
