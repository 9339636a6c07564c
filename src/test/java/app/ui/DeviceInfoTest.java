/*
 * Drives the page bridge through Page and checks the JSON it answers for network, app, device,
 * locale, accessibility and haptics methods, steering Robolectric shadows to set up each case.
 * Each test starts its own Page, sends a method name with an optional JSON payload, and reads
 * either the "data" object or, through DialogsTest.code, the error code. Network changes are
 * pushed by calling the connectivity callbacks the app registered, then idling the page so the
 * event is recorded. Haptics need a recent tap, so the test taps first and later lets the clock
 * run past it.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.os.VibratorManager;

import app.host.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Network, device and app info; accessibility, locale and haptics. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    /**
     * Unwraps the "data" object of a direct call's reply; a reply without "data" makes
     * getJSONObject throw, so use it only where success is expected.
     */
    static JSONObject data(Page page, String method, JSONObject payload) throws Exception {
        return page.call(method, payload).getJSONObject("data");
    }

    @Test
    public void networkStatusFollowsTheActiveNetworkAndChangesReachThePage() throws Exception {
        Page page = Page.start();
        // Nothing has set an active network yet, so both the network status and the offline status
        // read as having none.
        assertEquals("none", data(page, "network.getStatus", null).getString("type"));
        assertEquals("offline", data(page, "offline.getStatus", null).getString("errorType"));

        ConnectivityManager cm = (ConnectivityManager) page.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Capabilities are keyed by this Network, the one now reported as active, so the wifi
        // transport and internet capability below apply to the network the app queries.
        Network wifi = cm.getActiveNetwork();
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(wifi, caps);
        JSONObject status = data(page, "network.getStatus", null);
        assertTrue(status.getBoolean("connected"));
        assertEquals("wifi", status.getString("type"));

        // Simulates the system reporting a change by invoking every callback registered with the
        // shadowed connectivity manager, passing the same wifi capabilities.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(wifi, caps);
        }
        // Idling runs any work the callbacks queued before the networkChanged events are read.
        page.idle();
        assertEquals("wifi", page.events("networkChanged").get(0).getString("type"));
    }

    @Test
    public void appAndDeviceInfo() throws Exception {
        Page page = Page.start();
        JSONObject app = data(page, "app.getInfo", null);
        assertEquals("com.example.musicapp", app.getString("packageName"));
        assertEquals(26, app.getInt("versionCode"));
        assertEquals(35, data(page, "device.getInfo", null).getInt("sdkInt"));
        // An unrecognised method under a known prefix answers CAPABILITY_UNAVAILABLE, not
        // INVALID_ARGUMENT.
        assertEquals("CAPABILITY_UNAVAILABLE", DialogsTest.code(page.call("device.unknown", null)));
    }

    /**
     * The ar-rEG qualifier runs this test in an Arabic, Egypt locale, so language, region and a
     * right-to-left direction all come from the configuration.
     */
    @Test
    @Config(qualifiers = "ar-rEG")
    public void localeAndAccessibility() throws Exception {
        Page page = Page.start();
        JSONObject locale = data(page, "device.getLocale", null);
        assertEquals("ar", locale.getString("language"));
        assertEquals("EG", locale.getString("region"));
        assertEquals("rtl", locale.getString("direction"));
        assertTrue(data(page, "accessibility.announce", new JSONObject().put("message", "Saved")).getBoolean("announced"));
        // An announce payload without a message is refused.
        assertEquals("INVALID_ARGUMENT", DialogsTest.code(page.call("accessibility.announce", new JSONObject())));
        assertFalse(data(page, "accessibility.getSettings", null).getBoolean("screenReaderEnabled"));
    }

    @Test
    public void hapticsVibrateWithinTheirLimits() throws Exception {
        Page page = Page.start();
        // The default vibrator from VibratorManager is taken here; its shadow records the duration
        // of the last vibration, checked below.
        Vibrator vibrator = ((VibratorManager) page.activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
        // Haptics need a user gesture, so a tap comes first.
        page.tap();
        assertTrue(data(page, "haptics.heavy", null).getBoolean("played"));
        assertEquals(40, shadowOf(vibrator).getMilliseconds());
        // Both bad patterns are refused with INVALID_ARGUMENT while the tap is still recent, so
        // the refusal comes from the pattern itself, not from a missing gesture.
        assertEquals("INVALID_ARGUMENT", DialogsTest.code(page.call("haptics.custom", new JSONObject("{\"pattern\":[0,200]}"))));
        assertEquals("INVALID_ARGUMENT", DialogsTest.code(page.call("haptics.custom", new JSONObject("{\"pattern\":[10001]}"))));
        assertTrue(data(page, "haptics.custom", new JSONObject("{\"pattern\":[100,200]}")).getBoolean("played"));
        // Advancing 3100 ms lets the earlier tap lapse, so the light haptic that follows is
        // refused for want of a gesture.
        page.idleFor(3100);
        assertEquals("USER_GESTURE_REQUIRED", DialogsTest.code(page.call("haptics.light", null)));
    }
}
