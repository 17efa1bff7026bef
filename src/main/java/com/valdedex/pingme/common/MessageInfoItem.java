/*
 * Stores a record that links a message, thread and user with a state, a type and a date in the
 * MessageInfoItem table, and sends change events to a class-wide set of observers. insertOrUpdate
 * chooses between UPDATE and INSERT by checking for a row with _id, then sends onInserted and
 * onChanged. delete sends onDeleted. update(db) writes through a database the caller supplies and
 * notifies no one. The observer set and the listener switch are static, so every instance shares
 * them, and add, remove and every notify loop lock MessageInfoItem.class.
 */
package com.valdedex.pingme.common;

import android.content.ContentValues;
import android.database.DataSetObserver;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.ExtendedDataSetObserver;
import com.valdedex.pingme.utils.Logger;

import java.util.HashSet;

public class MessageInfoItem extends BaseDBObject {
    /**
     * Created lazily by addDataSetObserver and null until the first observer is added, which is
     * why every notify path checks it for null.
     */
    public static HashSet<ExtendedDataSetObserver> dataSetObservers;
    /**
     * When true, insertOrUpdate skips both onInserted and onChanged, while delete still sends
     * onDeleted.
     */
    private static boolean disableListeners = false;
    /**
     * Set from type by each insertOrUpdate that reaches the onChanged loop, and read back through
     * getLastInsertedType.
     */
    private static int lastChangedType = MessageInfoItem.MESSAGE;

    public MessageInfoItem(DBHelper aDbHelper) {
        super(aDbHelper);
    }

    /**
     * Values for the type field.
     */
    public final static int STARTED = 0;
    public final static int TYPING = 1;
    public final static int MESSAGE = 2;
    public final static int ADDED = 3;
    public final static int LEAVED = 4;
    public final static int RECEIVED = 5;
    public final static int MAIN_USER_MESSAGE = 4;
    /**
     * Values for the state field; DELIVERED, SENT and READ share numbers with the type values, so
     * a number only has meaning together with the field it is stored in.
     */
    public final static int DELIVERED =2;
    public final static int SENT = 1;
    public final static int READ = 3;

    public long messageThreadId;
    public long userItemId;
    public long messageItemId;
    public int state = 0;
    public int type = MESSAGE;
    public String date;


    /**
     * Writes every field to the row with this _id through the given database and returns the
     * affected row count, or -1 if SQLite throws; unlike insertOrUpdate it never inserts and never
     * notifies observers.
     */
    public synchronized long update(SQLiteDatabase db) {
        long result = -1;
        ContentValues cv = new ContentValues();
        cv.put("message_item_id", messageItemId);
        cv.put("message_thread_id", messageThreadId);
        cv.put("user_item_id", userItemId);
        cv.put("state", state);
        cv.put("type", type);
        // The date column is written only when the schema version is above 1, so older schemas get
        // no value for it.
        if (DBHelper.DB_CURRENT_VERSION > 1) {
            cv.put("date", date);
        }
        try {
            result = db.update("MessageInfoItem", cv, "_id=?",new String[]{Long.toString(_id)});
        } catch (SQLException ex) {
            Logger.error(this, "Error updating MediaItem");
            Logger.error(this, "" + ex.getMessage());
        }
        return result;
    }

    @Override
    public synchronized long insertOrUpdate() {
        long result = -1;
        boolean needUpdate = false;
        // An _id of -1 means the item was never saved, so the lookup is skipped and a row is
        // inserted; otherwise the row must still exist to be updated, and if it has gone a fresh
        // row is inserted and _id is replaced.
        if (_id != -1) {
            needUpdate = isAvailableInDB();
        }
        ContentValues cv = new ContentValues();
        cv.put("message_item_id", messageItemId);
        cv.put("message_thread_id", messageThreadId);
        cv.put("user_item_id", userItemId);
        cv.put("state", state);
        cv.put("type", type);
        if(DBHelper.DB_CURRENT_VERSION>1) {
            cv.put("date", date);
        }
        if (needUpdate) {
            try {
                result = dbHelper.getWritableDatabase().update("MessageInfoItem", cv, "_id=?",new String[]{Long.toString(_id)});
            } catch (SQLException ex) {
                Logger.error(this, "Error updating MessageInfoItem");
                Logger.error(this, "" + ex.getMessage());
            }
        } else {
            try {
                result = dbHelper.getWritableDatabase().insert("MessageInfoItem", null, cv);
                // insert returns the new rowid, or -1 on failure, so _id becomes -1 again when the
                // write fails.
                _id = result;
                synchronized (MessageInfoItem.class) {
                    if (dataSetObservers != null && _id != -1 && !disableListeners) {
                        for (ExtendedDataSetObserver observer : dataSetObservers) {
                            observer.onInserted();
                        }
                    }
                }
            } catch (Exception ex) {
                Logger.error(this, "Error writing new MessageInfoItem");
                Logger.error(this, "" + ex.getMessage());
            }
        }
        // onChanged fires after both paths, including a failed insert or update; lastChangedType
        // is set first so that observers reading getLastInsertedType see this item's type.
        if (dataSetObservers != null && !disableListeners) {
            lastChangedType = type;
            synchronized (MessageInfoItem.class) {
                for (DataSetObserver observer : dataSetObservers) {
                    observer.onChanged();
                }
            }
        }

        return result;
    }


    @Override
    public synchronized int delete() {
        int result = 0;
        try {
            result = dbHelper.getWritableDatabase().delete("MessageInfoItem", "_id=?", new String[]{Long.toString(_id)});
        } catch (SQLException ex) {
            Logger.error(this, "Error updating MessageInfoItem");
            Logger.error(this, "" + ex.getMessage());
        }
        // On success _id goes back to -1 so a later insertOrUpdate inserts a new row; onDeleted is
        // sent even while listeners are disabled.
        if (result > 0) {
            _id = -1;
            if (dataSetObservers != null) {
                synchronized (MessageInfoItem.class) {
                    if (dataSetObservers != null) {
                        for (ExtendedDataSetObserver observer : dataSetObservers) {
                            observer.onDeleted();
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public synchronized boolean isAvailableInDB() {
        boolean exist = false;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        DBHelper.MessageInfoCursor cursor = (DBHelper.MessageInfoCursor) db
                .rawQueryWithFactory(new DBHelper.MessageInfoCursor.MessageInfoCursorFactory(),
                        "SELECT * FROM MessageInfoItem WHERE _id = ?", new String[]{String.valueOf(_id)},null);
        if (cursor != null) {
            exist = cursor.moveToFirst();
            cursor.close();
        }
        return exist;
    }

    @Override
    public boolean findInDataBaseAndFill(long messageId) {
       return super.findInDataBaseAndFill(messageId);
    }


    /**
     * Static synchronized methods lock MessageInfoItem.class, the same monitor the notify loops
     * use, so the set never changes while it is being iterated; adding the same observer twice
     * keeps one entry.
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

    /**
     * Returns the type recorded by the latest insertOrUpdate that reached the notify step, whether
     * it inserted or updated, and MESSAGE before any such call.
     */
    public static int getLastInsertedType(){
        return lastChangedType;
    }

    /**
     * A global switch that affects every instance, so a call here must be paired with
     * enableListeners or every later insert stays silent.
     */
    public static void disableListeners() {
        disableListeners = true;
    }

    public static void enableListeners() {
        disableListeners = false;
    }
}
