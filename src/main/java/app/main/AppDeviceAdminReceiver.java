package app.main;

import android.app.admin.DeviceAdminReceiver;

/**
 * The app's device-admin component. KioskPolicies names it as the admin when it sets lock-task
 * packages and features; the app must be made device owner with it (MDM or adb) for kiosk mode.
 */
public final class AppDeviceAdminReceiver extends DeviceAdminReceiver {
}
