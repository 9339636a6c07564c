/*
 * Covers share.open, share.multiple, share.file, the clipboard methods, and text shared into
 * MainActivity from another app. Outgoing shares are checked through the chooser intent
 * Robolectric records as started. Incoming shares arrive either as the launch intent, handed out
 * once by share.getInitial, or through newIntent on the running activity, which the page sees as a
 * shareReceived event.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.host.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** share.*, clipboard.* and shares arriving from other apps. */
@RunWith(RobolectricTestRunner.class)
public class ShareClipboardTest {
    /**
     * An explicit ACTION_SEND text intent for MainActivity with subject "Song", as another app's
     * share sheet delivers it.
     */
    static Intent send(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                .putExtra(Intent.EXTRA_SUBJECT, "Song")
                .setClassName(RuntimeEnvironment.getApplication(), app.main.MainActivity.class.getName());
    }

    @Test
    public void shareOpenStartsChooserWithTextAndLink() throws Exception {
        Page page = Page.start();
        JSONObject reply = page.call("share.open", new JSONObject().put("text", " Listen ").put("url", "https://a.example/s"));
        assertTrue(reply.getJSONObject("data").getBoolean("shared"));
        Intent chooser = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Listen\nhttps://a.example/s", inner.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareArgumentsAreChecked() throws Exception {
        Page page = Page.start();
        assertEquals("INVALID_ARGUMENT", page.call("share.open", new JSONObject()).getJSONObject("error").getString("code"));
        // One handle is too few for share.multiple and gives INVALID_ARGUMENT, while two unknown
        // handles get past that check and fail with FILE_NOT_FOUND.
        assertEquals("INVALID_ARGUMENT", page.call("share.multiple", new JSONObject().put("handles", new org.json.JSONArray().put("native-file://x")))
                .getJSONObject("error").getString("code"));
        assertEquals("FILE_NOT_FOUND", page.call("share.multiple", new JSONObject().put("handles", new org.json.JSONArray().put("native-file://x").put("native-file://y")))
                .getJSONObject("error").getString("code"));
        assertEquals("INVALID_ARGUMENT", page.call("share.file", new JSONObject().put("handle", "native-file://gone")).getJSONObject("error").getString("code"));
        // None of the rejected calls may start a chooser.
        assertTrue(shadowOf(page.activity).getNextStartedActivity() == null);
    }

    @Test
    public void clipboardWriteReadClear() throws Exception {
        Page page = Page.start();
        assertTrue(page.call("clipboard.write", new JSONObject().put("text", "copied")).getJSONObject("data").getBoolean("written"));
        assertEquals("copied", page.call("clipboard.read", null).getJSONObject("data").getString("text"));
        assertTrue(page.call("clipboard.clear", null).getJSONObject("data").getBoolean("cleared"));
        // After clearing, read returns an empty text rather than an error.
        assertEquals("", page.call("clipboard.read", null).getJSONObject("data").getString("text"));
    }

    @Test
    public void launchShareIsHandedOutOnce() throws Exception {
        Page page = Page.start(send("hello"));
        JSONObject data = page.call("share.getInitial", null).getJSONObject("data");
        assertTrue(data.getBoolean("available"));
        assertEquals("hello", data.getJSONObject("share").getString("text"));
        assertEquals("Song", data.getJSONObject("share").getString("subject"));
        // The launch share is consumed by the first read, so the second reports nothing available.
        assertFalse(page.call("share.getInitial", null).getJSONObject("data").getBoolean("available"));
    }

    @Test
    public void newShareIsSentToThePage() throws Exception {
        Page page = Page.start();
        // Delivers a share to the activity that is already running; the idle lets the event script
        // reach the page.
        page.controller.newIntent(send("later"));
        page.idle();
        assertEquals("later", page.events("shareReceived").get(0).getString("text"));
    }
}
