/*
 * Covers kiosk mode in two ways: through bridge calls from the page, and directly through
 * AndroidCompat with a lock-task policy built in the test. The Robolectric DevicePolicyManager
 * shadow is made to report the app's admin receiver as device owner, and without that every kiosk
 * step is refused. The direct calls check which lock-task packages and features are set for that
 * admin and which reason is given when entry is not allowed. The last AndroidCompat argument is a
 * debug flag, and true refuses kiosk.
 */
package app.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

import app.host.Page;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** enterprise.getPolicy|canEnterKiosk|enterKiosk|exitKiosk; the asset's lock-task policy leaves the decision to the device-owner check. */
@RunWith(RobolectricTestRunner.class)
public class KioskTest {
    /**
     * Returns the admin component as well, so callers can read the lock-task settings stored under
     * it.
     */
    private static ComponentName owner(Page page) {
        ComponentName admin = new ComponentName(page.activity, AppDeviceAdminReceiver.class);
        shadowOf(page.activity.getSystemService(DevicePolicyManager.class)).setDeviceOwner(admin);
        return admin;
    }

    /**
     * The policy asks for lock_task mode, lists one package name and the entry "Reader", and
     * allows notifications. ownerApproval false is what kioskReasons uses to get
     * KIOSK_POLICY_DISABLED.
     */
    private static JSONObject lockTaskPolicy(boolean ownerApproval) throws Exception {
        return new JSONObject().put("kiosk", new JSONObject().put("mode", "lock_task").put("ownerApproval", ownerApproval)
                .put("packages", new JSONArray().put("com.example.reader").put("Reader")))
                .put("controls", new JSONObject().put("allowNotifications", true));
    }

    @Test
    public void deviceOwnerEntersAndLeavesKioskFromThePage() throws Exception {
        Page page = Page.start();
        owner(page);
        // With a device owner and no debug build, the status reports deviceOwner true and reason
        // OK.
        JSONObject status = page.call("enterprise.canEnterKiosk", null).getJSONObject("data");
        assertTrue(status.getBoolean("deviceOwner"));
        assertEquals("OK", status.getString("reason"));
        assertTrue(page.call("enterprise.enterKiosk", null).getJSONObject("data").getBoolean("entered"));
        // getPolicy reports whether lock task is active, which tracks the enter and exit calls.
        assertTrue(page.call("enterprise.getPolicy", null).getJSONObject("data").getBoolean("lockTaskActive"));
        assertTrue(page.call("enterprise.exitKiosk", null).getJSONObject("data").getBoolean("exited"));
        assertFalse(page.call("enterprise.getPolicy", null).getJSONObject("data").getBoolean("lockTaskActive"));
    }

    @Test
    public void lockTaskPolicyOnTheDeviceOwnerEntersKiosk() throws Exception {
        Page page = Page.start();
        ComponentName admin = owner(page);
        // The debug flag is false here. Passing true gives KIOSK_DISABLED_IN_DEBUG, as
        // kioskReasons shows.
        JSONObject reply = AndroidCompat.enterKioskMode(page.activity, lockTaskPolicy(true), false);
        assertTrue(String.valueOf(reply), reply.getJSONObject("data").getBoolean("entered"));
        DevicePolicyManager policies = page.activity.getSystemService(DevicePolicyManager.class);
        // The app's own package comes first and the listed package follows; the entry "Reader"
        // does not appear.
        assertArrayEquals(new String[] {page.activity.getPackageName(), "com.example.reader"}, policies.getLockTaskPackages(admin));
        // allowNotifications true sets the NOTIFICATIONS feature, and HOME is set alongside it.
        assertEquals(DevicePolicyManager.LOCK_TASK_FEATURE_NOTIFICATIONS | DevicePolicyManager.LOCK_TASK_FEATURE_HOME,
                policies.getLockTaskFeatures(admin));
    }

    @Test
    public void kioskReasons() throws Exception {
        Page page = Page.start();
        // Before owner is called no device owner is set, so every step is refused.
        assertEquals("DEVICE_OWNER_REQUIRED", page.call("enterprise.canEnterKiosk", null).getJSONObject("data").getString("reason"));
        JSONObject error = page.call("enterprise.enterKiosk", null).getJSONObject("error");
        assertEquals("KIOSK_NOT_ALLOWED", error.getString("code"));
        // enterKiosk puts the reason in the message under code KIOSK_NOT_ALLOWED, while exitKiosk
        // uses the reason itself as the code.
        assertEquals("DEVICE_OWNER_REQUIRED", error.getString("message"));
        assertEquals("DEVICE_OWNER_REQUIRED", page.call("enterprise.exitKiosk", null).getJSONObject("error").getString("code"));
        owner(page);
        assertEquals("KIOSK_DISABLED_IN_DEBUG", AndroidCompat.buildKioskStatus(page.activity, lockTaskPolicy(true), true).getString("reason"));
        // Even with a device owner and a non-debug build, ownerApproval false disables kiosk by
        // policy.
        assertEquals("KIOSK_POLICY_DISABLED", AndroidCompat.buildKioskStatus(page.activity, lockTaskPolicy(false), false).getString("reason"));
        assertEquals("KIOSK_NOT_ALLOWED", AndroidCompat.enterKioskMode(page.activity, lockTaskPolicy(false), false).getJSONObject("error").getString("code"));
    }
}
