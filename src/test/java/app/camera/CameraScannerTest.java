/*
 * Tests camera and scanner calls made from a Page, where a screen-backed call replies only after
 * the launched screen's result is fed back through the shadow activity. Until then page.reply(id)
 * is null. Tests cover photo, scan, preview and story results, refusals while an operation is
 * running, denied and granted permission, disabled capabilities, the story screen's own timeout,
 * and the need for a user gesture.
 */
package app.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import app.host.Page;
import app.main.AppNativeCameraActivity;
import app.main.AppNativeScannerActivity;
import app.main.AppNativeConfig;
import app.main.AppNativeStoryCameraActivity;
import app.main.CameraNativeHandler;
import app.main.JsonCallback;
import app.main.MainActivity;
import app.main.NativeFileBridge;
import app.main.PermissionBridge;
import app.main.PluginResultHandler;
import app.main.RpcRequest;
import app.main.ScannerBridge;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CameraScannerTest {
    /**
     * Set by start() and used by every helper.
     */
    private Page page;

    private Page start(boolean cameraGranted) throws Exception {
        // FileProvider keeps its roots in a static cache; each test has its own cache directory.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // Granting before Page.start lets the call skip the permission request; without it, the
        // test drives the permission result by hand.
        if (cameraGranted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        page = Page.start();
        return page;
    }

    /** The page taps, then calls; the reply of a screen-backed call comes later. */
    private String send(String method, JSONObject payload) throws Exception {
        // Without this tap a camera call is refused, as the gesture test shows.
        page.tap();
        return page.send(method, payload);
    }

    private ShadowActivity.IntentForResult launched() {
        // Takes the next intent started for a result, or null when none is left.
        return shadowOf(page.activity).getNextStartedActivityForResult();
    }

    /** Runs the launched screen and hands its result back to the page's activity, as Android does. */
    private <T extends Activity> T finishInto(ShadowActivity.IntentForResult started, T screen) {
        // Returns the screen's result code and intent, then idles so the page's reply is
        // delivered.
        shadowOf(page.activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        page.idle();
        return screen;
    }

    /**
     * Writes five bytes, which is the size the photo test expects.
     */
    private static File madeFile(Activity screen, String name) throws Exception {
        File dir = new File(screen.getCacheDir(), "native/camera");
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), new byte[] {1, 2, 3, 4, 5});
        return file;
    }

    @Test
    public void capturePhotoReturnsTheSavedFile() throws Exception {
        start(true);
        String id = send("camera.capturePhoto", null);
        // No reply exists until the camera screen returns.
        assertNull(page.reply(id));
        ShadowActivity.IntentForResult started = launched();
        assertEquals(AppNativeCameraActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("photo", started.intent.getStringExtra("mode"));
        // The camera screen's answer once CameraX has saved the photo (NativeFileBridge.onImageSaved).
        File photo = madeFile(page.activity, "capture-1.jpg");
        // The "uri" extra carries the file's absolute path.
        shadowOf(page.activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("uri", photo.getAbsolutePath()));
        page.idle();
        JSONObject reply = page.reply(id);
        assertTrue(String.valueOf(reply), reply.getBoolean("ok"));
        assertEquals(5, reply.getJSONObject("data").getLong("size"));
        assertEquals("capture-1.jpg", reply.getJSONObject("data").getString("name"));
    }

    @Test
    public void scanResultReachesThePageAndAClosedCameraIsACancel() throws Exception {
        start(true);
        String id = send("camera.scanQr", null);
        ShadowActivity.IntentForResult started = launched();
        assertEquals("analyzeQr", started.intent.getStringExtra("mode"));
        // A scan result's "value" extra becomes the reply's value.
        shadowOf(page.activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("format", "QR_CODE").putExtra("value", "hello"));
        page.idle();
        assertEquals("hello", page.reply(id).getJSONObject("data").getString("value"));

        id = send("camera.preview", null);
        started = launched();
        // A cancelled result with no data becomes USER_CANCELLED.
        shadowOf(page.activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        page.idle();
        assertEquals("USER_CANCELLED", page.reply(id).getJSONObject("error").getString("code"));
    }

    @Test
    public void oneCameraOperationAtATime() throws Exception {
        start(true);
        String first = send("camera.capturePhoto", null);
        // The second call is refused at once, and the first stays unanswered.
        JSONObject second = page.call("camera.scanBarcode", null);
        assertEquals("OPERATION_IN_PROGRESS", second.getJSONObject("error").getString("code"));
        assertNull(page.reply(first));
    }

    @Test
    public void deniedCameraPermissionAnswersThePage() throws Exception {
        start(false);
        String id = send("camera.capturePhoto", null);
        ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // -1 is PackageManager.PERMISSION_DENIED.
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1});
        // Consumes the permission screen's intent, so the final null check shows that no camera
        // screen opened.
        launched(); // the permission screen itself
        page.idle();
        JSONObject reply = page.reply(id);
        assertFalse(String.valueOf(reply), reply.getBoolean("ok"));
        // Only the PERMISSION_ prefix is fixed; the rest of the code is not checked.
        assertTrue(reply.getJSONObject("error").getString("code").startsWith("PERMISSION_"));
        assertNull(launched());
    }

    @Test
    public void grantedCameraPermissionResumesTheStoryCall() throws Exception {
        start(false);
        send("camera.captureStory", new JSONObject().put("remainingMs", 5000));
        ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        launched(); // the permission screen itself
        // The grant is made in the app before the result arrives; 0 is PERMISSION_GRANTED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        page.idle();
        assertEquals(AppNativeStoryCameraActivity.class.getName(), launched().intent.getComponent().getClassName());
    }

    @Test
    public void disabledCapabilitiesRefuseCameraAndScanner() throws Exception {
        // The handlers are built directly on a created activity, with a config parsed from an
        // empty object; under it they answer CAPABILITY_DISABLED.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, Page.launcher()).create().get();
        AppNativeConfig off = new AppNativeConfig(new JSONObject());
        PermissionBridge permissions = new PermissionBridge(activity, off, null);
        CameraNativeHandler camera = new CameraNativeHandler(activity, off, permissions, new NativeFileBridge(activity));
        ScannerBridge scanner = new ScannerBridge(activity, off, permissions);
        List<JSONObject> replies = new ArrayList<>();
        PluginResultHandler answer = new PluginResultHandler(2, (JsonCallback) replies::add);
        camera.handle(new RpcRequest("1", 0, "camera.capturePhoto", new JSONObject()), answer);
        camera.handle(new RpcRequest("2", 0, "camera.captureStory", new JSONObject()), answer);
        scanner.handle(new RpcRequest("3", 0, "scanner.scanBarcode", new JSONObject()), answer);
        // All three calls answer at once, and no screen is launched.
        assertEquals(3, replies.size());
        for (JSONObject reply : replies) assertEquals("CAPABILITY_DISABLED", reply.getJSONObject("error").getString("code"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void storyCameraReturnsTheTakeWithItsTiming() throws Exception {
        start(true);
        // A 200-character title is cut to 120, and 900000 ms remaining is capped at 600000.
        String id = send("camera.captureStory", new JSONObject().put("title", "x".repeat(200)).put("remainingMs", 900000));
        ShadowActivity.IntentForResult started = launched();
        assertEquals(120, started.intent.getStringExtra("title").length());
        assertEquals(600000, started.intent.getLongExtra("remainingMs", 0));
        // Stays true while the story screen is open and is false after its result is delivered.
        assertTrue(page.activity.keepWebViewRunning);
        AppNativeStoryCameraActivity screen = Robolectric.buildActivity(AppNativeStoryCameraActivity.class, started.intent).setup().get();
        // A reviewed take, as the recorder's finalize event leaves it.
        screen.videoFile = madeFile(screen, "story-1.mp4");
        // startDelayMs is recordingStartedAt minus trackStartedAt, which gives 1500.
        screen.recordingStartedAt = screen.trackStartedAt + 1500;
        screen.recordedDurationMs = 4000;
        screen.reviewing = true;
        // With a take under review, the use button finishes the screen with that take.
        screen.useButton.performClick();
        finishInto(started, screen);
        JSONObject data = page.reply(id).getJSONObject("data");
        assertEquals(1500, data.getLong("startDelayMs"));
        assertEquals(4000, data.getLong("durationMs"));
        assertFalse(page.activity.keepWebViewRunning);
    }

    @Test
    public void storyCameraClosesAsCancelledWhenTheTrackEnds() throws Exception {
        start(true);
        String id = send("camera.captureStory", new JSONObject().put("remainingMs", 2000));
        ShadowActivity.IntentForResult started = launched();
        AppNativeStoryCameraActivity screen = Robolectric.buildActivity(AppNativeStoryCameraActivity.class, started.intent).setup().get();
        assertFalse(screen.isFinishing());
        // After remainingMs (2000) passes, the screen finishes by itself and the page gets
        // USER_CANCELLED.
        page.idleFor(2000);
        assertTrue(screen.isFinishing());
        finishInto(started, screen);
        assertEquals("USER_CANCELLED", page.reply(id).getJSONObject("error").getString("code"));
    }

    @Test
    public void scannerClosesAtOnceAsCancelled() throws Exception {
        start(true);
        String id = send("scanner.scanQR", null);
        ShadowActivity.IntentForResult started = launched();
        assertEquals(AppNativeScannerActivity.class.getName(), started.intent.getComponent().getClassName());
        AppNativeScannerActivity screen = Robolectric.buildActivity(AppNativeScannerActivity.class, started.intent).setup().get();
        // This scanner screen finishes during setup, so the call ends as cancelled.
        assertTrue(screen.isFinishing());
        finishInto(started, screen);
        assertEquals("USER_CANCELLED", page.reply(id).getJSONObject("error").getString("code"));
        page.tap();
        // Continuous scanning starts and stops with direct replies once a tap has been made.
        assertTrue(page.call("scanner.startContinuous", new JSONObject().put("qrOnly", true)).getJSONObject("data").getBoolean("active"));
        assertTrue(page.call("scanner.stop", null).getJSONObject("data").getBoolean("stopped"));
    }

    @Test
    public void cameraCallsNeedAUserGesture() throws Exception {
        start(true);
        // No tap comes before this call, which is refused without opening a screen.
        page.idleFor(3500);
        JSONObject reply = page.call("camera.capturePhoto", null);
        assertFalse(String.valueOf(reply), reply.getBoolean("ok"));
        assertNull(launched());
    }
}
