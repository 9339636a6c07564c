/*
 * Runnable for AppMqttPushService whose action depends on type. Type 0 only acquires and releases
 * the service's monitor. Any other type, while the service is not stopped, refreshes the push
 * credentials and reschedules the service's refreshTask from the credential_expires_at value in
 * the "push" preferences.
 */
package app.main;

import android.os.Handler;

public final class PushRefreshTask implements Runnable {
    public final int type;

    public final AppMqttPushService service;

    public PushRefreshTask(AppMqttPushService appMqttPushService, int type) {
        this.type = type;
        this.service = appMqttPushService;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0: {
                AppMqttPushService appMqttPushService = this.service;
                // Waits until no other thread holds the service lock.
                synchronized (appMqttPushService) {
                }
                return;
            }
            default: {
                AppMqttPushService appMqttPushService = this.service;
                PushRefreshTask pushRefreshTask = appMqttPushService.refreshTask;
                Handler handler = appMqttPushService.handler;
                // Once the service is stopped nothing is rescheduled, so the refresh chain ends.
                if (!appMqttPushService.stopped) {
                    AppMqttPushService.refreshCredentials(appMqttPushService);
                    long expiresAt = appMqttPushService.getSharedPreferences("push", 0).getLong("credential_expires_at", 0L);
                    // Expiry in 3 days gives 2 days, capped to 24 hours; expiry in 1 day and 10
                    // minutes gives 10 minutes, raised to 15 minutes.
                    long nowMs = System.currentTimeMillis();
                    // Next run: one day before expiry, kept between 15 minutes and 24 hours; 6 hours once expired.
                    long refreshDelayMs = expiresAt <= nowMs ? 21600000L : Math.max(900000L, Math.min(86400000L, expiresAt - nowMs - 86400000L));
                    // Clearing any queued refresh first leaves exactly one scheduled run.
                    handler.removeCallbacks(pushRefreshTask);
                    handler.postDelayed(pushRefreshTask, refreshDelayMs);
                }
                return;
            }
        }
    }
}
