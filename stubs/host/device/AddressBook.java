/*
 * Imitates the contacts provider with an in-memory SQLite database, filled from stubs/contacts.txt
 * in onCreate, whose contacts view takes each contact's name and phone flag from its data rows;
 * query turns the URI path into a table and filter.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the device's address book, the ContactsContract provider, which Robolectric lacks.
 * It holds one raw contact per contact in SQLite and answers the queries and inserts the app
 * makes: contacts (_id, display_name, has_phone_number), data with its phones and emails
 * (contact_id, mimetype, data1...), raw_contacts, and a contact's photo (there is none). It starts
 * with the contacts in stubs/contacts.txt, one a line: "Given Family; phone, phone; email, email".
 */
public class AddressBook extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER,"
                + " account_type TEXT, account_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, contact_id INTEGER,"
                + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data15 BLOB)");
        db.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id,"
                + " (SELECT data1 FROM data d WHERE d.contact_id = r.contact_id AND mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name,"
                + " EXISTS (SELECT 1 FROM data d WHERE d.contact_id = r.contact_id AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number"
                + " FROM raw_contacts r");
        try {
            for (String line : Files.readAllLines(Paths.get("stubs/contacts.txt"))) {
                if (line.trim().isEmpty() || line.startsWith("#"))
                    continue;
                String[] f = (line + ";;").split(";", -1);
                long id = db.insert("raw_contacts", "_id", new ContentValues());
                String[] name = f[0].trim().split(" ", 2);
                add(id, StructuredName.CONTENT_ITEM_TYPE, f[0].trim(), name[0], name.length > 1 ? name[1] : null);
                for (String phone : f[1].split(","))
                    if (!phone.trim().isEmpty())
                        add(id, Phone.CONTENT_ITEM_TYPE, phone.trim(), String.valueOf(Phone.TYPE_MOBILE), null);
                for (String email : f[2].split(","))
                    if (!email.trim().isEmpty())
                        add(id, Email.CONTENT_ITEM_TYPE, email.trim(), null, null);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        db.execSQL("UPDATE raw_contacts SET contact_id = _id");
        return true;
    }

    private void add(long rawId, String type, String data1, String data2, String data3) {
        ContentValues v = new ContentValues();
        v.put("raw_contact_id", rawId);
        v.put("contact_id", rawId);
        v.put("mimetype", type);
        v.put("data1", data1);
        v.put("data2", data2);
        v.put("data3", data3);
        db.insert("data", null, v);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> path = uri.getPathSegments();
        String table = path.get(0);
        List<String> where = new ArrayList<>();
        List<String> values = new ArrayList<>();
        if (table.equals("data") && path.size() > 1) {
            where.add("mimetype = ?");
            values.add(path.get(1).equals("phones") ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE);
        } else if (table.equals("contacts") && path.size() > 2) {
            table = "data";
            where.add("contact_id = ? AND mimetype = ?");
            values.add(path.get(1));
            values.add(Photo.CONTENT_ITEM_TYPE);
        } else if (path.size() > 1) {
            where.add("_id = ?");
            values.add(path.get(1));
        }
        if (selection != null)
            where.add("(" + selection + ")");
        if (args != null)
            values.addAll(Arrays.asList(args));
        return db.query(table, projection, where.isEmpty() ? null : String.join(" AND ", where),
                values.toArray(new String[0]), null, null, sort);
    }

    /** Inserts a raw contact (its own contact) or a data row of one. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = uri.getPathSegments().get(0);
        if (table.equals("data"))
            values.put("contact_id", values.getAsLong("raw_contact_id"));
        long id = db.insert(table, "_id", values);
        if (table.equals("raw_contacts"))
            db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[] {id});
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Changes nothing and reports 0 rows, unlike Android's contacts provider, which updates
        // the matching rows.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Removes nothing and reports 0 rows, unlike Android's contacts provider, which deletes
        // the matching rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, unlike Android's contacts provider, which gives the MIME type
        // of what the URI names.
        return null;
    }
}
