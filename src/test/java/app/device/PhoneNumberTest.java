/*
 * Exercises phone.requestNumber over the shadowed web-message channel instead of the JavaScript
 * interface. ask taps the page, posts a request from a main frame or a sub-frame to the
 * appNativeBridge listener, and pops the newest reply. In the main frame the request opens the
 * hint intent that PhoneHintHost provides, and the test finishes it by dispatching an activity
 * result under that intent's request code, with the number in the "number" extra.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import app.host.Page;
import app.host.PhoneHintHost;
import app.host.WebMessageHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

/** phone.requestNumber: only over the main-frame web-message channel, answered by the number hint. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebMessageHost.class, PhoneHintHost.class},
        instrumentedPackages = {"org.chromium.support_lib_glue", "com.google.android.gms.auth.api.identity"})
public class PhoneNumberTest {
    // Returns null while no reply has come, as when the hint is still open; removing the reply it
    // reads leaves the list empty, so a later get(0) sees only the next reply.
    static JSONObject ask(Page page, WebMessageHost host, boolean mainFrame) throws Exception {
        page.tap();
        host.post("appNativeBridge", "https://musicapp.example", mainFrame, "{\"protocol\":1,\"id\":\"p1\",\"method\":\"phone.requestNumber\"}");
        page.idle();
        java.util.List<String> replies = host.listeners.get("appNativeBridge").replies;
        return replies.isEmpty() ? null : new JSONObject(replies.remove(replies.size() - 1));
    }

    @Test
    public void pickedNumberIsReturnedUnverified() throws Exception {
        Page page = Page.start();
        WebMessageHost host = Shadow.extract(page.webView);
        assertEquals(null, ask(page, host, true));
        ShadowActivity.IntentSenderRequest hint = shadowOf(page.activity).getLastIntentSenderRequest();
        page.activity.getActivityResultRegistry().dispatchResult(hint.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("number", " +98912 "));
        page.idle();
        JSONObject data = new JSONObject(host.listeners.get("appNativeBridge").replies.get(0)).getJSONObject("result").getJSONObject("data");
        assertEquals("+98912", data.getString("number"));
        assertFalse(data.getBoolean("verified"));
    }

    @Test
    public void cancelledHintAndSubFramesAreRefused() throws Exception {
        Page page = Page.start();
        WebMessageHost host = Shadow.extract(page.webView);
        // A sub-frame request is refused outright; the main-frame request after it gets no reply
        // until the hint result arrives.
        assertEquals("ORIGIN_NOT_ALLOWED", ask(page, host, false).getJSONObject("error").getString("code"));
        ask(page, host, true);
        page.activity.getActivityResultRegistry().dispatchResult(shadowOf(page.activity).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_CANCELED, null);
        page.idle();
        JSONObject reply = new JSONObject(host.listeners.get("appNativeBridge").replies.get(0));
        assertEquals("USER_CANCELLED", reply.getJSONObject("result").getJSONObject("error").getString("code"));
    }
}
