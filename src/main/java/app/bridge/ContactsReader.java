/*
 * Reads device contacts for the native bridge one page at a time, paged by contact ID. A first
 * query takes up to 20 contacts with IDs above afterId in ascending order. A second query adds
 * their phone and email rows. The page is then wrapped as JSON with a hasMore flag, and the
 * returned last ID is passed back as afterId to get the next page.
 */
package app.bridge;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.main.ContactReadResult;

public abstract class ContactsReader {
    /**
     * Contacts per page. The loop stops at this count and then peeks one row further to set
     * hasMore.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Limit on the length of the serialized payload in chars (256 * 1024 = 262144), checked only
     * after the whole page is built.
     */
    private static final int MAX_PAGE_JSON_LENGTH = 256 * 1024;
    /**
     * Longest name, number, address or label that sanitizeField accepts. A longer value fails the
     * whole page instead of being cut.
     */
    private static final int MAX_FIELD_LENGTH = 4096;
    /**
     * Separate caps on phones and on emails per contact; the 101st value of one kind throws.
     */
    private static final int MAX_VALUES_PER_FIELD = 100;

    /** Reads one strictly ordered page. */
    public static ContactReadResult readContactsPage(final ContentResolver contentResolver, final long afterId) throws JSONException {
        // Insertion order keeps contacts in ascending ID order, and keying by ID lets each data
        // row find its contact.
        final Map<Long, JSONObject> contacts = new LinkedHashMap<>();
        long lastId = afterId;
        final String[] projection = { "_id", "display_name" };
        // Keyset paging: only IDs strictly above afterId, bound as a parameter, so with the
        // ascending sort the page resumes right after the previous one.
        final String selection = "_id>?";
        final String[] selectionArgs = { Long.toString(afterId) };

        boolean hasMore;
        try (Cursor cursor = contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            projection,
            selection,
            selectionArgs,
            ContactsContract.Contacts._ID + " ASC"
        )) {
            if (cursor == null) {
                throw new IllegalStateException("Contacts provider is unavailable.");
            }
            // The size test runs first, so after 20 contacts moveToNext is not called here and the
            // next row is left for the hasMore peek.
            while (contacts.size() < PAGE_SIZE && cursor.moveToNext()) {
                final long id = cursor.getLong(0);
                // Each ID must be greater than the one before (and than afterId); otherwise lastId
                // could skip or repeat contacts across pages.
                if (id <= lastId) {
                    throw new IllegalStateException("Contacts provider returned an invalid order.");
                }
                // The four arrays start empty and are filled by the data query. phones and emails
                // hold plain strings, and the Entries arrays hold value/type/label objects in the
                // same order.
                contacts.put(id, new JSONObject()
                    .put("id", Long.toString(id))
                    .put("name", sanitizeField(cursor.getString(1)))
                    .put("phones", new JSONArray())
                    .put("emails", new JSONArray())
                    .put("phoneEntries", new JSONArray())
                    .put("emailEntries", new JSONArray()));
                lastId = id;
            }
            // True only if a row exists past the 20th. When the loop ended because rows ran out,
            // this second moveToNext also returns false.
            hasMore = cursor.moveToNext();
        }

        // An empty page skips the data query and returns no contacts, hasMore false and lastId
        // equal to afterId.
        if (!contacts.isEmpty()) {
            final StringBuilder placeholders = new StringBuilder();
            // One argument per contact ID, then the two MIME types, in placeholder order. For IDs
            // 5 and 9 the selection is contact_id IN (?,?) AND mimetype IN (?,?) with args 5, 9,
            // phone type, email type.
            final String[] args = new String[contacts.size() + 2];
            int i = 0;
            for (final long id : contacts.keySet()) {
                if (i > 0) placeholders.append(',');
                placeholders.append('?');
                args[i++] = Long.toString(id);
            }
            args[i++] = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
            args[i++] = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
            final String dataSelection = ContactsContract.Data.CONTACT_ID + " IN (" + placeholders + ") AND " + ContactsContract.Data.MIMETYPE + " IN (?,?)";
            // Phone.NUMBER, TYPE and LABEL are the generic DATA1 to DATA3 columns, which email
            // rows use for address, type and label, so one projection serves both kinds.
            final String[] dataProjection = {
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL,
            };
            try (Cursor cursor = contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                dataProjection,
                dataSelection,
                args,
                ContactsContract.Data._ID + " ASC"
            )) {
                if (cursor == null) {
                    throw new IllegalStateException("Contacts data provider is unavailable.");
                }
                while (cursor.moveToNext()) {
                    final JSONObject contact = contacts.get(cursor.getLong(0));
                    if (contact == null) continue;
                    final String value = sanitizeField(cursor.getString(2));
                    // A row with a null or empty value adds neither a plain value nor an entry.
                    if (value.isEmpty()) continue;
                    // Any non-phone row is treated as email, the only other MIME type the
                    // selection admits.
                    final boolean phone = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(cursor.getString(1));
                    final String key = phone ? "phones" : "emails";
                    final JSONArray values = contact.getJSONArray(key);
                    // Checked before put, so no array exceeds 100 items; the page fails instead of
                    // truncating.
                    if (values.length() >= MAX_VALUES_PER_FIELD) {
                        throw new IllegalStateException("A contact has too many phone numbers or email addresses.");
                    }
                    values.put(value);
                    // A NULL type column is read as 0 and mapped by the same switch; codes not
                    // listed become other.
                    final int type = cursor.isNull(3) ? 0 : cursor.getInt(3);
                    final String label = sanitizeField(cursor.getString(4));
                    // The entry matches the value just added, so phones[i] and phoneEntries[i]
                    // describe the same data row.
                    contact.getJSONArray(phone ? "phoneEntries" : "emailEntries")
                        .put(new JSONObject()
                            .put("value", value)
                            .put("type", phone
                                ? switch (type) {
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME -> "home";
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE -> "mobile";
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK -> "work";
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN -> "main";
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE -> "workMobile";
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM -> "custom";
                                    default -> "other";
                                }
                                : switch (type) {
                                    case ContactsContract.CommonDataKinds.Email.TYPE_HOME -> "home";
                                    case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE -> "mobile";
                                    case ContactsContract.CommonDataKinds.Email.TYPE_WORK -> "work";
                                    case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM -> "custom";
                                    default -> "other";
                                })
                            .put("label", label));
                }
            }
        }

        final JSONArray values = new JSONArray();
        for (final Map.Entry<Long, JSONObject> entry : contacts.entrySet()) values.put(entry.getValue());
        final JSONObject payload = new JSONObject()
            .put("contacts", values)
            .put("hasMore", hasMore);
        // Applies to the full payload after all data is merged; a page over the limit throws
        // rather than being split.
        if (payload.toString().length() > MAX_PAGE_JSON_LENGTH) {
            throw new IllegalStateException("Contact page is too large for the native bridge.");
        }
        // lastId is the highest ID on this page, or afterId if the page is empty; pass it as the
        // next afterId.
        return new ContactReadResult(payload, lastId, hasMore);
    }

    /**
     * Turns null into an empty string, throws above 4096 chars, and returns any other value
     * unchanged.
     */
    public static String sanitizeField(final String value) {
        if (value == null) return "";
        if (value.length() > MAX_FIELD_LENGTH) {
            throw new IllegalStateException("A contact field is too large for the native bridge.");
        }
        return value;
    }

}
