/*
 * Calls core.* and debug.* methods the way the page does, through Page.call. The data helper
 * asserts ok first, so a failed reply puts its whole JSON into the assertion message.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.host.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** core.* and debug.* as the page asks for them. */
@RunWith(RobolectricTestRunner.class)
public class CoreCapabilityTest {
    private static JSONObject data(JSONObject reply) throws Exception {
        // The reply's JSON text is the message, so a refused call shows its error code when the
        // test fails.
        assertTrue(String.valueOf(reply), reply.getBoolean("ok"));
        return reply.getJSONObject("data");
    }

    @Test
    public void pageReadsCapabilitiesExperienceAndSupport() throws Exception {
        Page page = Page.start();
        assertTrue(data(page.call("core.getCapabilities", null)).getBoolean("localDatabase"));
        // Experience keys are flat strings containing dots, such as navigation.appBar, rather than
        // nested objects.
        assertTrue(data(page.call("core.getExperience", null)).getJSONObject("experience").getBoolean("navigation.appBar"));
        assertTrue(data(page.call("core.hasExperience", new JSONObject().put("key", "navigation.appBar"))).getBoolean("hasExperience"));
        assertTrue(data(page.call("core.supports", new JSONObject().put("method", "permissions.check"))).getBoolean("supported"));
    }

    @Test
    public void unknownExperiencesAndMethodsAreNotSupportedAndDebugIsOffInRelease() throws Exception {
        Page page = Page.start();
        // For an unknown key the reply's enabled flag is read and must be false.
        assertFalse(data(page.call("core.hasExperience", new JSONObject().put("key", "none.such"))).getBoolean("enabled"));
        assertFalse(data(page.call("core.supports", new JSONObject().put("method", "nowhere.method"))).getBoolean("supported"));
        // In this build debug.getBridgeInfo is refused with CAPABILITY_DISABLED rather than
        // answered.
        JSONObject debug = page.call("debug.getBridgeInfo", null);
        assertFalse(debug.getBoolean("ok"));
        assertEquals("CAPABILITY_DISABLED", debug.getJSONObject("error").getString("code"));
    }
}
