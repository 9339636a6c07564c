/*
 * Exercises the communication bridge methods: composer calls that launch system activities, a
 * contact pick that reads the chosen contact back from ContactsProviderHost, and a paged contacts
 * sync. The sync helpers build raw bridge messages by hand: sync() stamps each with a fresh id and
 * the page's bridge token, call() awaits its reply, begin() opens a session by answering the
 * consent dialog, and page() fetches the next page for a session token. Tests that read contacts
 * register the provider before the page starts, and the sync tests grant READ_CONTACTS before
 * calling.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import app.host.Page;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Contacts, calendar, phone, SMS and email from the page. */
@RunWith(RobolectricTestRunner.class)
public class CommunicationTest {
    /**
     * Registers a fresh in-memory provider under the contacts authority, so the app's contact
     * queries are answered from the rows the test adds.
     */
    static ContactsProviderHost contacts() {
        return Robolectric.setupContentProvider(ContactsProviderHost.class, ContactsContract.AUTHORITY);
    }

    /**
     * Returns the error code, or the whole reply text when the error has no code, so a mismatch
     * prints the reply.
     */
    static String code(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").optString("code", reply.toString());
    }

    /**
     * Fails with the full reply when ok is false, so a test stops at the first refused call
     * instead of on a missing data field.
     */
    static JSONObject data(JSONObject reply) throws Exception {
        if (!reply.getBoolean("ok")) throw new AssertionError(reply.toString());
        return reply.getJSONObject("data");
    }

    @Test
    public void composersOpenTheSystemApps() throws Exception {
        Page page = Page.start();
        // The padded number is trimmed: " 0912 " becomes tel:0912 on an ACTION_DIAL intent.
        assertTrue(data(page.call("phone.dial", new JSONObject().put("number", " 0912 "))).getBoolean("opened"));
        Intent dial = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0912", dial.getDataString());
        data(page.call("sms.compose", new JSONObject().put("number", "123").put("body", "hi")));
        assertEquals("hi", shadowOf(page.activity).getNextStartedActivity().getStringExtra("sms_body"));
        data(page.call("email.compose", new JSONObject().put("to", "a@b.example").put("subject", "S")));
        assertEquals("mailto:a@b.example", shadowOf(page.activity).getNextStartedActivity().getDataString());
        // The +02:00 offset is applied, so the begin time is the UTC instant two hours before the
        // written clock time, in epoch milliseconds.
        data(page.call("calendar.createEvent", new JSONObject().put("title", "Gig").put("startAt", "2024-01-02T03:04:05+02:00")));
        Intent event = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(1704157445000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        // With no offset, the expected begin time is the written clock time read as UTC in this
        // test environment.
        data(page.call("calendar.createEvent", new JSONObject().put("title", "Gig").put("startAt", "2024-06-01T18:30:00")));
        assertEquals(1717266600000L, shadowOf(page.activity).getNextStartedActivity().getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        data(page.call("contacts.create", new JSONObject().put("name", "Ana")));
        assertEquals("Ana", shadowOf(page.activity).getNextStartedActivity().getStringExtra(ContactsContract.Intents.Insert.NAME));
        // A null payload with no number and a blank title both fail validation with
        // INVALID_ARGUMENT.
        assertEquals("INVALID_ARGUMENT", code(page.call("phone.dial", null)));
        assertEquals("INVALID_ARGUMENT", code(page.call("calendar.createEvent", new JSONObject().put("title", " "))));
    }

    @Test
    public void pickedContactIsRead() throws Exception {
        // Contact 5 gets one phone row and one email row, and the pick reply must carry name,
        // phone and email.
        contacts().add(5, "Ana", "0912", "ana@x.example");
        Page page = Page.start();
        String id = page.send("contacts.pick", null);
        // A second pick while the first still waits for its activity result is refused.
        assertEquals("OPERATION_IN_PROGRESS", code(page.call("contacts.pick", null)));
        Intent pick = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result URI ends in contact id 5, which is the id the app looks up in the provider.
        shadowOf(page.activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "5")));
        page.idle();
        JSONObject contact = data(page.reply(id));
        assertEquals("Ana", contact.getString("name"));
        assertEquals("0912", contact.getString("phone"));
        assertEquals("ana@x.example", contact.getString("email"));
    }

    /**
     * Counter behind the sync ids; being static, it keeps ids distinct (sync1, sync2, ...) across
     * every call in the test JVM.
     */
    private static int nextId;

    /** A sync call as appnative.js sends it from the top window: with the page's bridge token. */
    static String sync(Page page, String method, JSONObject payload) throws Exception {
        String id = "sync" + (++nextId);
        page.tap();
        // Protocol 1 plus the page's bridgeAuth token is what separates these messages from the
        // untokened one that is refused with ORIGIN_NOT_ALLOWED; a null payload is sent as an
        // empty object.
        page.invoke(new JSONObject().put("protocol", 1).put("id", id).put("method", method).put("bridgeAuth", page.token())
                .put("payload", payload == null ? new JSONObject() : payload).toString());
        return id;
    }

    /** The home page has loaded: the app injects its SDK with the bridge token. */
    static Page loaded() {
        Page page = Page.start();
        // Fires onPageFinished on the WebView's own client, and idle() runs the work it queues
        // before the page is used.
        shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, "https://musicapp.example/library");
        page.idle();
        return page;
    }

    static JSONObject call(Page page, String method, JSONObject payload) throws Exception {
        // await() waits for the reply to that id rather than reading it at once.
        JSONObject r = page.await(sync(page, method, payload));
        return r;
    }

    static JSONObject begin(Page page, boolean allow) throws Exception {
        // beginSync shows a consent AlertDialog; the test presses its positive or negative button,
        // then idles so the reply is posted before it is read.
        String id = sync(page, "contacts.beginSync", null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(allow ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        page.idle();
        return page.reply(id);
    }

    static JSONObject page(Page page, String token) throws Exception {
        return call(page, "contacts.page", new JSONObject().put("token", token));
    }

    @Test
    public void syncPagesContactsTwentyAtATime() throws Exception {
        ContactsProviderHost provider = contacts();
        // 25 contacts with ids 1 to 25, only contact 3 having a phone, giving a full page of 20
        // and a last page of 5.
        for (int i = 1; i <= 25; i++) provider.add(i, "C" + i, i == 3 ? "333" : null, null);
        Page page = loaded();
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        JSONObject started = data(begin(page, true));
        assertEquals(20, started.getInt("pageSize"));
        String token = started.getString("token");
        JSONObject first = data(page(page, token));
        JSONArray list = first.getJSONArray("contacts");
        assertEquals(20, list.length());
        assertTrue(first.getBoolean("hasMore"));
        // Index 2 is contact 3, whose single phone row appears in its phones array.
        assertEquals("333", list.getJSONObject(2).getJSONArray("phones").getString(0));
        JSONObject second = data(page(page, token));
        // The second page resumes at id 21 and, holding the last 5 contacts, reports hasMore
        // false.
        assertEquals("21", second.getJSONArray("contacts").getJSONObject(0).getString("id"));
        assertFalse(second.getBoolean("hasMore"));
        // Once the last page has been served, the session is closed and the same token gets
        // CANCELLED.
        assertEquals("CANCELLED", code(page(page, token)));
    }

    @Test
    public void syncNeedsConsentTokenAndTime() throws Exception {
        contacts().add(1, "A", null, null);
        Page page = loaded();
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // No protocol and no bridgeAuth token, so the message is refused as ORIGIN_NOT_ALLOWED.
        page.invoke(new JSONObject().put("id", "untokened").put("method", "contacts.beginSync").toString());
        assertEquals("ORIGIN_NOT_ALLOWED", code(page.reply("untokened")));
        // reuseConsent needs consent given earlier, and none has been given yet.
        assertEquals("CONSENT_REQUIRED", code(call(page, "contacts.beginSync", new JSONObject().put("reuseConsent", true))));
        assertEquals("USER_CANCELLED", code(begin(page, false)));
        String token = data(begin(page, true)).getString("token");
        // A wrong token on endSync is CANCELLED, yet the session stays open, as the following
        // beginSync shows with OPERATION_IN_PROGRESS.
        assertEquals("CANCELLED", code(call(page, "contacts.endSync", new JSONObject().put("token", "other"))));
        assertEquals("OPERATION_IN_PROGRESS", code(call(page, "contacts.beginSync", null)));
        assertTrue(data(call(page, "contacts.endSync", new JSONObject().put("token", token))).getBoolean("closed"));
        // After one accepted dialog, reuseConsent opens a new session without any dialog being
        // answered.
        String reused = data(call(page, "contacts.beginSync", new JSONObject().put("reuseConsent", true))).getString("token");
        assertEquals("CANCELLED", code(page(page, "wrong")));
        // A page request with a wrong token ends the session, so the correct token fails
        // afterwards too.
        assertEquals("CANCELLED", code(page(page, reused)));
        String late = data(call(page, "contacts.beginSync", new JSONObject().put("reuseConsent", true))).getString("token");
        // Idling one millisecond past ten minutes expires the untouched session.
        page.idleFor(600_001);
        assertEquals("CANCELLED", code(page(page, late)));
        String revoked = data(call(page, "contacts.beginSync", new JSONObject().put("reuseConsent", true))).getString("token");
        // Revoking READ_CONTACTS mid-session makes the next page fail with PERMISSION_DENIED
        // rather than CANCELLED.
        shadowOf(page.activity.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        assertEquals("PERMISSION_DENIED", code(page(page, revoked)));
    }
}
