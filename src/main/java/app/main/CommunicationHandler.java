/*
 * Serves bridge requests whose method starts with contacts., calendar., phone., sms. or email.,
 * and answers each one through the responder that came with it. Most calls build a system intent
 * and report only whether an app could be opened. The contact and phone-number pickers keep a
 * pending responder, so at most one of each is open at a time. Contact sharing is a session held
 * in fields: contacts.beginSync issues a token after consent, contacts.page reads one page per
 * call on a background thread, and contacts.endSync or a stale token clears it.
 */
package app.main;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.spotyfa.app.R;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import app.bridge.NativeResponse;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

public final class CommunicationHandler implements CapabilityModule {
    public final MainActivity activity;
    public final PermissionHandler permissions;
    /**
     * A single worker thread, so queued contact page reads run one after another in submission
     * order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ActivityResultLauncher<Intent> contactLauncher;
    public final ActivityResultLauncher<IntentSenderRequest> phoneLauncher;
    /**
     * Responder of the open contact picker. While it is non-null, further contacts.pick calls are
     * refused.
     */
    public PluginResultHandler pendingPickCallback;
    public PluginResultHandler pendingPhoneCallback;
    /**
     * Responder waiting for the consent dialog or the reuse check of contacts.beginSync. startSync
     * answers only the responder stored here.
     */
    public PluginResultHandler pendingSyncCallback;
    /**
     * Token of the active sharing session, or null when there is none. It is matched against the
     * token sent with contacts.page and contacts.endSync.
     */
    public String syncToken;
    public long syncOffset;
    /**
     * Deadline on the SystemClock.elapsedRealtime scale, so changing the wall clock neither
     * extends nor shortens the session.
     */
    public long syncExpiresAt;
    /**
     * True while a page read is queued or running; resetSession clears it along with the token.
     */
    public boolean pageLoading;

    public CommunicationHandler(MainActivity activity, PermissionHandler permissions) {
        this.activity = activity;
        this.permissions = permissions;
        // Result launchers must be registered before the activity reaches the started state, so
        // this constructor has to run early. The contact launcher uses PhonePickerCallback mode 0
        // and the phone hint sender uses mode 1.
        contactLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PhonePickerCallback(this, 0));
        phoneLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), new PhonePickerCallback(this, 1));
    }

    @Override public boolean canHandle(String method) {
        // Routing is by prefix only, so an unknown name such as sms.delete is still accepted here
        // and then answered by the default branch of handle. A null method throws.
        return method.startsWith("contacts.") || method.startsWith("calendar.") || method.startsWith("phone.") || method.startsWith("sms.") || method.startsWith("email.");
    }

    @Override public void handle(NativeRequest request, NativeResponder nativeResponder) throws JSONException {
        // The cast assumes the bridge passes a PluginResultHandler; any other responder type
        // throws ClassCastException before a reply is sent.
        PluginResultHandler responder = (PluginResultHandler) nativeResponder;
        JSONObject payload = request.payload;
        switch (request.method) {
            case "contacts.pick":
                if (pendingPickCallback != null) { responder.onResult(NativeResponse.error("OPERATION_IN_PROGRESS", "Another contact picker is already active.", true)); return; }
                // Stored before launching so that the catch can clear it again if the launch
                // throws.
                pendingPickCallback = responder;
                try { contactLauncher.launch(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)); } catch (Exception error) { pendingPickCallback = null; responder.onResult(NativeResponse.error("CAPABILITY_UNAVAILABLE", "No contact picker is available.", true)); }
                break;
            case "calendar.createEvent": {
                String title = payload.optString("title", "").trim();
                if (title.isEmpty()) { responder.onResult(NativeResponse.error("INVALID_ARGUMENT", "An event title is required.", true)); return; }
                Intent intent = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI).putExtra(CalendarContract.Events.TITLE, title);
                if (payload.has("description")) intent.putExtra(CalendarContract.Events.DESCRIPTION, payload.optString("description"));
                if (payload.has("location")) intent.putExtra(CalendarContract.Events.EVENT_LOCATION, payload.optString("location"));
                // A missing or unparseable time gives null, and the matching extra is then left
                // out of the intent.
                Long start = parseIsoDate(payload.optString("startAt"));
                Long end = parseIsoDate(payload.optString("endAt"));
                if (start != null) intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start);
                if (end != null) intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end);
                launchIntent(intent, responder);
                break;
            }
            case "phone.dial": {
                String number = payload.optString("number", "").trim();
                if (number.isEmpty()) { responder.onResult(NativeResponse.error("INVALID_ARGUMENT", "A phone number is required.", true)); return; }
                // The trimmed number goes into the tel: URI as given. ACTION_DIAL only opens the
                // dialer and does not place the call.
                launchIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)), responder);
                break;
            }
            case "phone.requestNumber":
                if (pendingPhoneCallback != null) { responder.onResult(NativeResponse.error("OPERATION_IN_PROGRESS", "A phone number picker is already active.", true)); return; }
                // Set before the request is built so the catch below can take it back and answer
                // exactly once.
                pendingPhoneCallback = responder;
                try {
                    // Builds the phone number request and attaches the success and failure listeners.
                    SignInClient client = Identity.getSignInClient(activity);
                    GetPhoneNumberHintIntentRequest hintRequest = GetPhoneNumberHintIntentRequest.builder().build();
                    Task task = client.getPhoneNumberHintIntent(hintRequest);
                    PhonePickerCallback onSuccess = new PhonePickerCallback(this, 2);
                    // Both the success and the failure listener are delivered on the main thread.
                    Executor mainExecutor = TaskExecutors.MAIN_THREAD;
                    task.addOnSuccessListener(mainExecutor, onSuccess);
                    PhonePickerCallback onFailure = new PhonePickerCallback(this, 3);
                    task.addOnFailureListener(mainExecutor, onFailure);
                } catch (Exception error) {
                    NativeResponder callback = pendingPhoneCallback;
                    pendingPhoneCallback = null;
                    if (callback != null) callback.onResult(NativeResponse.error("CAPABILITY_UNAVAILABLE", "Phone number selection is unavailable.", true));
                }
                break;
            case "sms.compose": {
                String number = payload.optString("number", "").trim();
                // An empty number still opens the composer, using a bare smsto: URI with no
                // recipient.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(number.isEmpty() ? "smsto:" : "smsto:" + number));
                if (payload.has("body")) intent.putExtra("sms_body", payload.optString("body"));
                launchIntent(intent, responder);
                break;
            }
            case "email.compose": {
                // An absent or blank to field gives a bare mailto: URI, so the composer opens with
                // no recipient.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + payload.optString("to", "").trim()));
                if (payload.has("subject")) intent.putExtra(Intent.EXTRA_SUBJECT, payload.optString("subject"));
                if (payload.has("body")) intent.putExtra(Intent.EXTRA_TEXT, payload.optString("body"));
                launchIntent(intent, responder);
                break;
            }
            case "contacts.beginSync":
                // Refused both while consent is pending and while a session token exists, so a
                // second session cannot replace a live one.
                if (pendingSyncCallback != null || syncToken != null) { responder.onResult(NativeResponse.error("OPERATION_IN_PROGRESS", "Contact sharing is already active.", true)); return; }
                pendingSyncCallback = responder;
                // Only the host of this fixed URL is used, inserted into the consent message; a
                // null host is shown as an empty string.
                String host = Uri.parse("https://musicapp.example").getHost();
                // With reuseConsent no dialog is shown. A session starts only if an earlier
                // startSync saved approval and the contacts permission is still granted. Otherwise
                // CONSENT_REQUIRED is returned, and the caller has to ask again without the flag.
                if (payload.optBoolean("reuseConsent", false)) {
                    boolean approved = activity.getSharedPreferences("appnative", 0).getBoolean("contacts_sync_approved", false);
                    if (approved && "granted".equals(permissions.checkStatus("contacts"))) {
                        startSync(responder);
                    } else {
                        pendingSyncCallback = null;
                        responder.onResult(NativeResponse.error("CONSENT_REQUIRED", "Contact sharing needs approval in the app.", true));
                    }
                    return;
                }
                try {
                    // Asks the user to approve contact sharing.
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                    Context context = dialogBuilder.getContext();
                    dialogBuilder.setTitle(context.getText(R.string.contacts_sync_title));
                    dialogBuilder.setMessage(activity.getString(R.string.contacts_sync_message, host == null ? "" : host));
                    // Each way of leaving the dialog gets its own listener carrying this
                    // responder: the allow button, the cancel button and cancellation.
                    dialogBuilder.setPositiveButton(context.getText(R.string.contacts_sync_allow), new ContactsPermissionListener(this, responder, 0));
                    dialogBuilder.setNegativeButton(context.getText(R.string.cancel), new ContactsPermissionListener(this, responder, 1));
                    dialogBuilder.setOnCancelListener(new CancelListener(1, this, responder));
                    dialogBuilder.create().show();
                } catch (Exception error) {
                    pendingSyncCallback = null;
                    responder.onResult(NativeResponse.error("CAPABILITY_UNAVAILABLE", "Contact sharing is unavailable.", true));
                }
                break;
            case "contacts.page": {
                String token = payload.optString("token", "");
                // The session ends on a missing or wrong token, or once the deadline has passed.
                // For example, a page requested 601 seconds after startSync is refused and the
                // token is cleared.
                if (syncToken == null || !syncToken.equals(token) || SystemClock.elapsedRealtime() > syncExpiresAt) { resetSession(); responder.onResult(NativeResponse.error("CANCELLED", "Contact sharing session expired.", true)); return; }
                // Permission is checked again on every page because it can be revoked mid-session;
                // losing it also ends the session.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) { resetSession(); responder.onResult(NativeResponse.error("PERMISSION_DENIED", "Contacts permission is no longer granted.", true)); return; }
                // Only one page loads at a time. A second request is refused without touching the
                // session.
                if (pageLoading) { responder.onResult(NativeResponse.error("OPERATION_IN_PROGRESS", "A contact page is already loading.", true)); return; }
                pageLoading = true;
                // The current offset is captured now and handed to the background read together
                // with the token.
                final long offset = syncOffset;
                executor.execute(new ContactReadRunnable(this, offset, token, responder));
                break;
            }
            case "contacts.endSync":
                // The token must match the live session; otherwise the call reports CANCELLED and
                // changes nothing.
                if (syncToken == null || !syncToken.equals(payload.optString("token", ""))) { responder.onResult(NativeResponse.error("CANCELLED", "Contact sharing session is not active.", true)); return; }
                resetSession();
                responder.onResult(NativeResponse.success(new JSONObject().put("closed", true)));
                break;
            case "contacts.create": {
                // Opens the system insert screen prefilled with whichever of name, phone and email
                // were sent.
                Intent intent = new Intent(Intent.ACTION_INSERT).setType(ContactsContract.Contacts.CONTENT_TYPE);
                if (payload.has("name")) intent.putExtra(ContactsContract.Intents.Insert.NAME, payload.optString("name"));
                if (payload.has("phone")) intent.putExtra(ContactsContract.Intents.Insert.PHONE, payload.optString("phone"));
                if (payload.has("email")) intent.putExtra(ContactsContract.Intents.Insert.EMAIL, payload.optString("email"));
                launchIntent(intent, responder);
                break;
            }
            default:
                responder.onResult(NativeResponse.error("CAPABILITY_UNAVAILABLE", "This native method is not available.", true));
        }
    }

    public void startSync(NativeResponder responder) {
        // Identity check: a call for any responder other than the pending one does nothing, so
        // each beginSync is answered at most once through this path.
        if (pendingSyncCallback != responder) return;
        pendingSyncCallback = null;
        // Saving approval here lets later beginSync calls with reuseConsent skip the dialog.
        activity.getSharedPreferences("appnative", 0).edit().putBoolean("contacts_sync_approved", true).apply();
        syncToken = UUID.randomUUID().toString();
        syncOffset = 0;
        // The session lasts 600000 ms (ten minutes) from this moment on the elapsedRealtime clock.
        syncExpiresAt = SystemClock.elapsedRealtime() + 600_000L;
        // The caller needs this token for every contacts.page and contacts.endSync call.
        try { responder.onResult(NativeResponse.success(new JSONObject().put("token", syncToken).put("pageSize", 20))); }
        catch (Exception error) { resetSession(); responder.onResult(NativeResponse.error("NATIVE_ERROR", "Contact sharing could not start.", true)); }
    }

    /**
     * Builds a JSON object for one contact URI: the display name from the contact row, then the
     * first phone number and the first email found for its _ID. Keys whose column or row is
     * missing are left out, so an unmatched URI yields an empty object.
     */
    public JSONObject readContact(Uri uri) throws JSONException {
        JSONObject contact = new JSONObject();
        ContentResolver resolver = activity.getContentResolver();
        String id = null;
        // try-with-resources closes each cursor, and a null cursor is tolerated and simply
        // skipped.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                int idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                if (nameIndex >= 0) contact.put("name", cursor.getString(nameIndex));
                if (idIndex >= 0) id = cursor.getString(idIndex);
            }
        }
        // Phone and email rows sit in separate data tables keyed by CONTACT_ID, so they can be
        // looked up only once the _ID is known.
        if (id != null) {
            try (Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{id}, null)) {
                if (cursor != null && cursor.moveToFirst()) { int index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER); if (index >= 0) contact.put("phone", cursor.getString(index)); }
            }
            try (Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[]{id}, null)) {
                if (cursor != null && cursor.moveToFirst()) { int index = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS); if (index >= 0) contact.put("email", cursor.getString(index)); }
            }
        }
        return contact;
    }

    /**
     * Clears only the token and the page flag. syncOffset and syncExpiresAt are left unchanged
     * until the next startSync sets them again.
     */
    public void resetSession() { syncToken = null; pageLoading = false; }

    public void launchIntent(Intent intent, NativeResponder responder) {
        // Success means only that startActivity did not throw; what the user then does in the
        // opened app is not reported.
        try { activity.startActivity(intent); responder.onResult(NativeResponse.success(new JSONObject().put("opened", true))); }
        catch (Exception error) { responder.onResult(NativeResponse.error("CAPABILITY_UNAVAILABLE", "No compatible app is available.", true)); }
    }

    /**
     * Turns ISO-style timestamps into epoch milliseconds, or returns null for blank or unmatched
     * text.
     */
    public static Long parseIsoDate(String value) {
        if (value == null || value.trim().isEmpty()) return null;
        String input = value.trim();
        // The Z letter in SimpleDateFormat reads an offset such as +0000 but not a literal Z, so a
        // trailing Z is rewritten into that offset form.
        if (input.endsWith("Z")) input = input.substring(0, input.length() - 1) + "+0000";
        // Drops the colon from a trailing offset, turning +05:30 into +0530 so the Z pattern can
        // read it.
        input = input.replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        // Patterns are tried from the most specific to the least. The last pattern has no zone
        // field, so text without an offset is read as UTC because of the time zone set on the
        // parser.
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss"}) {
            // A parse failure is swallowed and the next pattern is tried.
            try { SimpleDateFormat parser = new SimpleDateFormat(pattern, Locale.US); parser.setTimeZone(TimeZone.getTimeZone("UTC")); java.util.Date date = parser.parse(input); if (date != null) return date.getTime(); } catch (Exception ignored) {}
        }
        return null;
    }
}
