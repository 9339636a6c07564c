/*
 * Checks the two store page calls in a build with no store. After a tap, each call answers
 * UNSUPPORTED_PLATFORM and starts no activity. Without a tap, both answer USER_GESTURE_REQUIRED.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import app.host.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** store.requestReview / store.openAppPage; the build's distribution is DIRECT (StoreFlow). */
@RunWith(RobolectricTestRunner.class)
public class StorePageTest {
    private static String code(JSONObject reply) throws Exception {
        // This throws a JSONException if the reply has no error object, so a call that
        // unexpectedly succeeds fails the test.
        return reply.getJSONObject("error").getString("code");
    }

    @Test
    public void tappedStoreCallsAnswerThatADirectBuildHasNoStore() throws Exception {
        Page page = Page.start();
        // Each store call below is preceded by a tap of its own.
        page.tap();
        assertEquals("UNSUPPORTED_PLATFORM", code(page.call("store.requestReview", null)));
        page.tap();
        assertEquals("UNSUPPORTED_PLATFORM", code(page.call("store.openAppPage", null)));
        // Nothing was launched on the activity, so neither call tried to open a store page.
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }

    @Test
    public void storeCallsNeedATap() throws Exception {
        Page page = Page.start();
        // 4000 ms of main-looper time pass with no tap before either call is made.
        page.idleFor(4000);
        assertEquals("USER_GESTURE_REQUIRED", code(page.call("store.requestReview", null)));
        assertEquals("USER_GESTURE_REQUIRED", code(page.call("store.openAppPage", null)));
    }
}
