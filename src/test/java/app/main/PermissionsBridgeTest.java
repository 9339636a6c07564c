/*
 * Calls permissions.* as the page does, and answers Android's prompt by feeding a result into
 * onRequestPermissionsResult. Replies are reduced to one string: the status of an ok reply or the
 * error code of a failed one. The tests cover a granted request, a busy prompt, a denial with and
 * without a rationale, and a name that is not enabled.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import app.host.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** permissions.check|request|getAll|openSettings as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsBridgeTest {
    /**
     * A shared payload for the camera, built once for the whole class.
     */
    private static final JSONObject CAMERA = camera();

    /**
     * JSONObject.put declares a checked exception, which a static initialiser cannot throw, so it
     * is rethrown unchecked.
     */
    private static JSONObject camera() {
        try {
            return new JSONObject().put("name", "camera");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String status(JSONObject reply) throws Exception {
        // Successes and failures come back as one string, e.g. "granted" or "PERMISSION_DENIED",
        // so each assertion is a single comparison.
        return reply.getBoolean("ok") ? reply.getJSONObject("data").getString("status")
                : reply.getJSONObject("error").getString("code");
    }

    /** Android answers the system prompt; grant says whether the user allowed it. */
    private static void answerPrompt(Page page, boolean grant) {
        ShadowActivity.PermissionsRequest prompt = shadowOf(page.activity).getLastRequestedPermission();
        // Granting on the application shadow makes later checks and getAll report granted, not
        // only this prompt's result.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(prompt.requestedPermissions);
        // One result per requested permission, all allowed or all denied.
        int[] results = new int[prompt.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        page.activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, results);
        page.idle();
    }

    @Test
    public void pageChecksRequestsAndOpensSettings() throws Exception {
        Page page = Page.start();
        // Before any prompt has been raised the status is notRequested.
        assertEquals("notRequested", status(page.call("permissions.check", CAMERA)));
        page.tap();
        String id = page.send("permissions.request", CAMERA);
        answerPrompt(page, true);
        assertEquals("granted", status(page.reply(id)));
        assertEquals("granted", page.events("permissionChanged").get(0).getString("status"));
        assertEquals("granted", page.call("permissions.getAll", null).getJSONObject("data").getString("camera"));
        // openSettings reports opened and starts the app's details screen in system settings.
        assertTrue(page.call("permissions.openSettings", null).getJSONObject("data").getBoolean("opened"));
        Intent settings = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    }

    @Test
    public void refusalsBusyPromptsAndDisabledNamesAreReported() throws Exception {
        Page page = Page.start();
        page.tap();
        String first = page.send("permissions.request", CAMERA);
        // While the first prompt is open, another request, even for another name, is refused at
        // once.
        assertEquals("OPERATION_IN_PROGRESS", status(page.call("permissions.request", new JSONObject().put("name", "microphone"))));
        // The rationale is set before the denial, so the refusal counts as a plain denial.
        shadowOf(page.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        answerPrompt(page, false);
        assertEquals("PERMISSION_DENIED", status(page.reply(first)));
        // With the rationale now off after a denial, the permission counts as blocked, and a new
        // request is refused without a prompt.
        shadowOf(page.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        assertEquals("blocked", status(page.call("permissions.check", CAMERA)));
        assertEquals("PERMISSION_BLOCKED", status(page.call("permissions.request", CAMERA)));
        // A name the app does not enable is refused as a disabled capability.
        assertEquals("CAPABILITY_DISABLED", status(page.call("permissions.request", new JSONObject().put("name", "sensors"))));
    }
}
