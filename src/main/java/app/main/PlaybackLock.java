/*
 * update decides both creation and holding. The first call with enabled true creates the one lock
 * the constructor chose, and every call then acquires it when enabled and stayAwake are both true
 * and releases it otherwise.
 */
package app.main;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

/**
 * The wake lock (first constructor) or Wi-Fi lock (second constructor, with its Wi-Fi lock mode)
 * held while media plays. The lock is created on first use and is not reference counted.
 */
public final class PlaybackLock {
    public final Context context;
    public final boolean wifi;
    public final int wifiMode;
    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;

    public PlaybackLock(Context context) {
        this.context = context;
        this.wifi = false;
        this.wifiMode = 0;
    }

    public PlaybackLock(int wifiMode, Context context, boolean referenceCounted) {
        this.context = context;
        this.wifi = true;
        this.wifiMode = wifiMode;
    }

    public synchronized void update(boolean enabled, boolean stayAwake) {
        if (enabled && wakeLock == null && wifiLock == null) {
            if (wifi) {
                WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                // With no system service the call returns without a lock, and a later enabled call
                // tries again.
                if (manager == null) {
                    return;
                }
                wifiLock = manager.createWifiLock(wifiMode, "ExoPlayer:WifiLockManager");
                // Not reference counted, so one release frees the lock however many acquire calls
                // came before.
                wifiLock.setReferenceCounted(false);
            } else {
                PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (manager == null) {
                    return;
                }
                wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ExoPlayer:WakeLockManager");
                wakeLock.setReferenceCounted(false);
            }
        }
        // For example, (true, false) creates the lock but releases it, and (false, true) releases
        // it; only (true, true) holds it.
        boolean hold = enabled && stayAwake;
        if (wakeLock != null) {
            if (hold) {
                wakeLock.acquire();
            } else {
                wakeLock.release();
            }
        }
        if (wifiLock != null) {
            if (hold) {
                wifiLock.acquire();
            } else {
                wifiLock.release();
            }
        }
    }
}
