/*
 * Drives notifications.requestPermission, which raises the Android prompt for POST_NOTIFICATIONS
 * and leaves the page's call unanswered until a result arrives. The test feeds that result into
 * onRequestPermissionsResult with the prompt's request code. The reply and a permissionChanged
 * event then follow. The other notifications methods answer CAPABILITY_DISABLED.
 */
package app.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import app.host.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** notifications.requestPermission; every other notifications.* method is refused by the code itself. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPermissionTest {
    private static final String[] POST = {Manifest.permission.POST_NOTIFICATIONS};

    private static String code(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getString("code");
    }

    @Test
    public void grantedPromptAnswersGranted() throws Exception {
        Page page = Page.start();
        String id = page.send("notifications.requestPermission", null);
        // No reply exists while the prompt is open.
        assertNull(page.reply(id));
        ShadowActivity.PermissionsRequest prompt = shadowOf(page.activity).getLastRequestedPermission();
        assertArrayEquals(POST, prompt.requestedPermissions);
        // The shadow is granted as well as the result array, so a later permission check agrees
        // with the answer.
        shadowOf(page.activity).grantPermissions(POST);
        // The prompt's own request code routes the result to the waiting call.
        page.activity.onRequestPermissionsResult(prompt.requestCode, POST, new int[] {PackageManager.PERMISSION_GRANTED});
        page.idle();
        JSONObject reply = page.reply(id);
        assertTrue(String.valueOf(reply), reply.getBoolean("ok"));
        assertEquals("granted", reply.getJSONObject("data").getString("status"));
        // Besides the reply, the page receives a permissionChanged event with the new status.
        assertEquals("granted", page.events("permissionChanged").get(0).getString("status"));
    }

    @Test
    public void refusedNotifications() throws Exception {
        Page page = Page.start();
        for (String method : new String[] {"notifications.schedule", "notifications.cancel", "notifications.getToken", "notifications.listPending"}) {
            // Each method gets the same payload and is refused, whatever it contains.
            assertEquals(method, "CAPABILITY_DISABLED", code(page.call(method, new JSONObject().put("id", "n1"))));
        }
        String id = page.send("notifications.requestPermission", null);
        ShadowActivity.PermissionsRequest prompt = shadowOf(page.activity).getLastRequestedPermission();
        // A denial without a rationale, the shadow's default, marks the permission as blocked.
        page.activity.onRequestPermissionsResult(prompt.requestCode, POST, new int[] {PackageManager.PERMISSION_DENIED});
        page.idle();
        assertEquals("PERMISSION_BLOCKED", code(page.reply(id)));
        // Refused without a rationale: the next request is answered without a new prompt.
        assertEquals("PERMISSION_BLOCKED", code(page.call("notifications.requestPermission", null)));
        // No new prompt is raised: the last requested permission is still the earlier prompt
        // object.
        assertSame(prompt, shadowOf(page.activity).getLastRequestedPermission());
    }
}
