/*
 * Drives the bridge's location and audio methods through the Page harness under Robolectric:
 * permissions are granted or refused, fixes are fed into the shadow LocationManager, and replies
 * are read from the scripts the app evaluates into the page. The location tests depend on order:
 * the request is sent first, its reply stays null while it is pending, and then a fix or an
 * advance of the looper clock settles it. The recording test uses reflection to find the file the
 * recorder writes, fills it with known bytes, and checks the stop reply and the file's later
 * removal.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import app.host.Page;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/** location.getCurrentPosition and audio recording. */
@RunWith(RobolectricTestRunner.class)
public class LocationAudioTest {
    /**
     * Builds a network-provider fix with a fixed 12 m accuracy; time is epoch milliseconds, so
     * fix(35.7, 51.4, 0) comes back with the timestamp 1970-01-01T00:00:00Z.
     */
    static Location fix(double lat, double lon, long time) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(12f);
        location.setTime(time);
        return location;
    }

    static ShadowLocationManager locations(Page page) {
        ShadowLocationManager shadow = shadowOf((LocationManager) page.activity.getSystemService(Context.LOCATION_SERVICE));
        // Turns the network provider on at every call, so tests call this before sending and an
        // enabled provider is there when the request arrives.
        shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return shadow;
    }

    /** The user refuses the system prompt. */
    static void deny(Page page) {
        // Answers the last permission prompt the activity raised, with PERMISSION_DENIED for each
        // permission it asked for, then idles so the app's reply script is evaluated.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest prompt = shadowOf(page.activity).getLastRequestedPermission();
        int[] results = new int[prompt.requestedPermissions.length];
        java.util.Arrays.fill(results, android.content.pm.PackageManager.PERMISSION_DENIED);
        page.activity.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, results);
        page.idle();
    }

    @Test
    public void currentPositionAnswersTheNextFix() throws Exception {
        Page page = Page.start();
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations(page);
        String id = page.send("location.getCurrentPosition", new JSONObject().put("timeoutMs", 5000));
        // Still no reply: the request waits for a fix instead of answering at once.
        assertNull(page.reply(id));
        // The simulated fix goes to the listeners the pending request registered; the idle after
        // it lets the reply be posted.
        locations(page).simulateLocation(fix(35.7, 51.4, 0));
        page.idle();
        JSONObject data = page.reply(id).getJSONObject("data");
        assertEquals(35.7, data.getDouble("latitude"), 1e-9);
        assertEquals("1970-01-01T00:00:00Z", data.getString("timestamp"));
    }

    @Test
    public void recentFixIsReusedAndNoFixTimesOut() throws Exception {
        Page page = Page.start();
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A fix 60 s old does not answer the request, which stays pending and then times out; the
        // 1 s old fix set later is answered straight away by call.
        locations(page).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(1, 2, System.currentTimeMillis() - 60_000));
        locations(page);
        String id = page.send("location.getCurrentPosition", new JSONObject().put("timeoutMs", 1));
        assertNull(page.reply(id));
        // Advancing the looper clock by 2000 ms passes the 1 ms timeout.
        page.idleFor(2000);
        assertEquals("TIMEOUT", page.reply(id).getJSONObject("error").getString("code"));
        locations(page).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(3, 4, System.currentTimeMillis() - 1000));
        assertEquals(3.0, page.call("location.getCurrentPosition", null).getJSONObject("data").getDouble("latitude"), 1e-9);
    }

    @Test
    public void deniedLocationPermissionIsReported() throws Exception {
        Page page = Page.start();
        // The tap gives the request a user gesture, so a system prompt is raised for deny to
        // answer.
        shadowOf(page.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        shadowOf(page.activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        page.tap();
        String id = page.send("location.getCurrentPosition", null);
        deny(page);
        assertEquals("PERMISSION_DENIED", page.reply(id).getJSONObject("error").getString("code"));
    }

    @Test
    public void recordingIsReturnedAsAFile() throws Exception {
        Page page = Page.start();
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Stopping before any recording has started is rejected.
        assertEquals("INVALID_ARGUMENT", page.call("audio.stopRecording", null).getJSONObject("error").getString("code"));
        assertTrue(page.call("audio.startRecording", null).getJSONObject("data").getBoolean("recording"));
        // Reads the controller's audioLocationHandler and its recordingFile; the three bytes
        // written there stand for recorded audio, so the stop reply must report size 3.
        Object handler = ReflectionHelpers.getField(page.activity.nativeController, "audioLocationHandler");
        File[] made = {ReflectionHelpers.getField(handler, "recordingFile")};
        Files.write(made[0].toPath(), new byte[] {1, 2, 3});
        JSONObject data = page.call("audio.stopRecording", null).getJSONObject("data");
        assertEquals("audio/mp4", data.getString("mimeType"));
        assertEquals(3, data.getLong("size"));
        // Five minutes of looper time later the returned recording file no longer exists.
        page.idleFor(300_000);
        assertTrue(!made[0].exists());
    }
}
