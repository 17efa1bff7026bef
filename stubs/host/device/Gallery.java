/*
 * Keeps media rows in an in-memory SQLite table and gives each inserted row a file named by its id
 * under the SD card's DCIM folder; query, update, delete, file open and type lookup all find rows
 * by the id in an item URI, or else by the collection path stored at insert.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the device's media store, the MediaStore provider ("media"), which Robolectric
 * lacks. Each picture or video inserted gets a row in SQLite and a file in the SD card's DCIM
 * folder, which its DATA column names; the row answers queries by its content URI or its
 * collection's, and its file opens through that URI for writing and reading, as
 * MediaStore.Images.Media.insertImage and a gallery pick use them.
 */
public class Gallery extends ContentProvider {

    private static final List<String> COLUMNS = Arrays.asList(MediaColumns.DISPLAY_NAME, MediaColumns.TITLE,
            MediaColumns.MIME_TYPE, MediaColumns.DATE_ADDED, MediaColumns.DATE_MODIFIED, MediaColumns.IS_PENDING, "description");

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, collection TEXT, _data TEXT, _display_name TEXT,"
                + " title TEXT, mime_type TEXT, date_added INTEGER, date_modified INTEGER, is_pending INTEGER, description TEXT)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = known(values);
        row.put("collection", uri.getPath());
        long id = db.insert("media", null, row);
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        dcim.mkdirs();
        row = new ContentValues();
        row.put(MediaColumns.DATA, new File(dcim, id + (uri.getPath().contains("/video/") ? ".mp4" : ".jpg")).getPath());
        db.update("media", row, "_id = ?", new String[] {String.valueOf(id)});
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return db.query("media", projection, where(uri, selection), args(uri, args), null, null, sort);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update("media", known(values), where(uri, selection), args(uri, args));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        try (Cursor c = query(uri, new String[] {MediaColumns.DATA}, selection, args, null)) {
            while (c.moveToNext())
                new File(c.getString(0)).delete();
        }
        return db.delete("media", where(uri, selection), args(uri, args));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[] {MediaColumns.DATA}, null, null, null)) {
            if (!c.moveToFirst())
                throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = query(uri, new String[] {MediaColumns.MIME_TYPE}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static ContentValues known(ContentValues values) {
        ContentValues row = new ContentValues();
        for (String key : values.keySet())
            if (COLUMNS.contains(key))
                row.put(key, values.getAsString(key));
        return row;
    }

    /** An item's URI ends in its row id; any other names a collection. */
    private static boolean item(Uri uri) {
        return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+");
    }

    private static String where(Uri uri, String selection) {
        return (item(uri) ? "_id = ?" : "collection = ?") + (selection == null ? "" : " AND (" + selection + ")");
    }

    private static String[] args(Uri uri, String[] args) {
        List<String> all = new ArrayList<>();
        all.add(item(uri) ? uri.getLastPathSegment() : uri.getPath());
        if (args != null)
            all.addAll(Arrays.asList(args));
        return all.toArray(new String[0]);
    }
}
