/*
 * Stands in for the device contacts provider in tests: an in-memory SQLite database whose contacts
 * and data tables are filled by add() and read through query(). query() routes by URI path to a
 * single contact by id, the whole contacts table, or data rows narrowed to phones or emails by
 * mimetype. Every write method is a no-op.
 */
package app.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Host part, not app code: the device's contacts provider ("com.android.contacts"), an in-memory table of
 * contacts and one of their phone/email rows that a test fills with add().
 */
public class ContactsProviderHost extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // create(null) gives an in-memory database, so each provider instance starts empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT)");
        return true;
    }

    public void add(long id, String name, String phone, String email) {
        // The contact row takes the caller's id, so adding the same id twice fails on the primary
        // key.
        db.execSQL("INSERT INTO contacts VALUES (?, ?)", new Object[] {id, name});
        // A null phone or email adds no data row; data2 gets a fixed value per kind.
        if (phone != null) db.execSQL("INSERT INTO data (contact_id, mimetype, data1, data2) VALUES (?, ?, ?, 2)",
                new Object[] {id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone});
        if (email != null) db.execSQL("INSERT INTO data (contact_id, mimetype, data1, data2) VALUES (?, ?, ?, 1)",
                new Object[] {id, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, email});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String path = uri.getPath();
        // /contacts/<id> returns that one contact by its last path segment and ignores the
        // caller's selection and sort.
        if (path.startsWith("/contacts/")) {
            return db.query("contacts", projection, "_id=?", new String[] {uri.getLastPathSegment()}, null, null, null);
        }
        if (path.equals("/contacts")) return db.query("contacts", projection, selection, args, null, null, sort);
        String kind = path.equals("/data/phones") ? ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE
                : path.equals("/data/emails") ? ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE : null;
        // Any other path queries the data table without a mimetype filter.
        if (kind == null) return db.query("data", projection, selection, args, null, null, sort);
        // The caller's args are copied and the mimetype is appended to match the extra
        // placeholder; e.g. selection contact_id=? with args [3] on /data/phones becomes
        // (contact_id=?) AND mimetype=? with args [3, the phone item type].
        String[] all = new String[(args == null ? 0 : args.length) + 1];
        if (args != null) System.arraycopy(args, 0, all, 0, args.length);
        all[all.length - 1] = kind;
        return db.query("data", projection, "(" + selection + ") AND mimetype=?", all, null, null, sort);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
