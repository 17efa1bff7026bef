/*
 * Stores a conversation thread row (name, last message preview and date, owning main user, state,
 * location flag, message count, external id, rename flag) in the MessageThreadItem table.
 * insertOrUpdate checks on every call whether a row with _id exists, updates it if so, and
 * otherwise inserts and takes the new rowid as _id. Observers in the static set get onChanged
 * after an update and onInserted after a successful insert. delete removes the row and notifies no
 * observer.
 */
package com.valdedex.pingme.common;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.ExtendedDataSetObserver;
import com.valdedex.pingme.utils.Logger;

import java.util.HashSet;

public class MessageThreadItem extends BaseDBObject {
    public static HashSet<ExtendedDataSetObserver> dataSetObservers;

    public MessageThreadItem(DBHelper aDbHelper) {
        super(aDbHelper);
    }

    private final static String MESSAGE_THREAD_ITEM_TABLE = "MessageThreadItem";

    /**
     * Values for the state field.
     */
    public static final int THREAD_CREATED = 1;
    public static final int THREAD_SENT = 2;

    public String name;
    public String lastMessageText;
    public String lastMessageDate;
    public long mainUserId;
    public int state;
    public boolean sendLocation = true;
    public int messageCount = 0;
    public String extMessageThreadId;
    public boolean renamed;

    @Override
    public synchronized long insertOrUpdate() {
        long result = -1;
        // There is no _id != -1 shortcut here, so the SELECT runs even for an unsaved thread, and
        // the choice depends only on whether a row with that _id exists.
        boolean needUpdate = isAvailableInDB();
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("last_message_text", lastMessageText);
        cv.put("last_message_date", lastMessageDate);
        cv.put("main_user_id", mainUserId);
        cv.put("state", state);
        cv.put("send_location", sendLocation);
        cv.put("ext_message_thread_id", extMessageThreadId);
        cv.put("message_count", messageCount);
        cv.put("renamed", renamed);
        if (needUpdate) {
            try {
                result = dbHelper.getWritableDatabase().update(MESSAGE_THREAD_ITEM_TABLE, cv, "_id=?", new String[]{Long.toString(_id)});
                // An update sends onChanged even when it matched no row; the insert path below
                // sends only onInserted.
                synchronized (MessageThreadItem.class) {
                    if (dataSetObservers != null) {
                        for (ExtendedDataSetObserver observer : dataSetObservers) {
                            observer.onChanged();
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.error(this, "Error updating new message thread");
                Logger.error(this, "" + ex.getMessage());
            }
        } else {
            try {
                result = dbHelper.getWritableDatabase().insert(MESSAGE_THREAD_ITEM_TABLE, null, cv);
                _id = result;
                // onInserted runs after _id is assigned, and only when a row was inserted.
                if (result != -1) {
                    synchronized (MessageThreadItem.class) {
                        if (dataSetObservers != null) {
                            for (ExtendedDataSetObserver observer : dataSetObservers) {
                                observer.onInserted();
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.error(this, "Error writing new message thread");
                Logger.error(this, "" + ex.getMessage());
            }
        }

        return result;
    }


    /**
     * Deletes the row with _id and returns the number removed, which is 0 when nothing matched or
     * SQLite threw; on success _id goes back to -1 so a later save inserts. No observer is
     * notified.
     */
    @Override
    public synchronized int delete() {
        int result = 0;
        try {
            result = dbHelper.getWritableDatabase().delete(MESSAGE_THREAD_ITEM_TABLE, "_id=?", new String[]{Long.toString(_id)});
        } catch (SQLException ex) {
            Logger.error(this, "Error deleting MessageThreadItem");
            Logger.error(this, "" + ex.getMessage());
        }
        if (result > 0) {
            _id = -1;
        }
        return result;
    }

    @Override
    public synchronized boolean isAvailableInDB() {
        boolean exist = false;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        DBHelper.MessageThreadCursor cursor = (DBHelper.MessageThreadCursor) db.rawQueryWithFactory(new DBHelper.MessageThreadCursor.MessageThreadCursorFactory(),
                "SELECT * FROM MessageThreadItem WHERE _id = ?", new String[]{String.valueOf(_id)}, null);
        if (cursor != null) {
            exist = cursor.moveToFirst();
            cursor.close();
        }
        return exist;
    }

    /**
     * Locks MessageThreadItem.class, the monitor the notify loops use, so the set never changes
     * while it is being iterated.
     */
    public synchronized static void addDataSetObserver(ExtendedDataSetObserver aDataSetObserver) {
        if (dataSetObservers == null) {
            dataSetObservers = new HashSet<ExtendedDataSetObserver>();
        }
        dataSetObservers.add(aDataSetObserver);
    }

    public synchronized static void removeDataSetObserver(ExtendedDataSetObserver aDataSetObserver) {
        if (dataSetObservers != null) {
            dataSetObservers.remove(aDataSetObserver);
        }
    }
}
