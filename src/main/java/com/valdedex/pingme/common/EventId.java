/*
 * Stores an event identifier with a sending state (NONE, SENDING or SENT) in the EventIds table
 * and tells registered observers when rows change. insertOrUpdate updates the row for the current
 * _id if isAvailableInDB finds it, otherwise inserts; a completed update fires onChanged on each
 * observer, and a successful insert fires onInserted then onChanged. The observer set is static
 * and shared by all instances. Registration, removal and the notify loops all lock EventId.class,
 * so iteration never overlaps a change to the set.
 */
package com.valdedex.pingme.common;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.DBHelper.MessageItemCursor;
import com.valdedex.pingme.utils.ExtendedDataSetObserver;
import com.valdedex.pingme.utils.Logger;

import java.util.HashSet;

public class EventId extends BaseDBObject {

	public static final int NONE = 0;
	public static final int SENDING = 1;
	public static final int SENT = 2;

	private static final String EVENT_IDS_TABLE = "EventIds";
	/**
	 * Null until the first addDataSetObserver call, which is why every notify loop checks for null
	 * first.
	 */
	public static HashSet<ExtendedDataSetObserver> dataSetObservers;
	public String eventId;
	/**
	 * Holds one of NONE, SENDING or SENT and is written to the state column as an int.
	 */
	public int state;

	public EventId(DBHelper dbHelper) {
		super(dbHelper);
	}

	@Override
	public synchronized long insertOrUpdate() {
		long result = -1;

		// search in db for existed item by _id
		boolean isUpdateOperation = false;
		if (_id != -1)
			isUpdateOperation = isAvailableInDB();

		// prepare values
		ContentValues map = new ContentValues();
		map.put("event_id", eventId);
		map.put("state", state);
		if (isUpdateOperation) { // update existing item
			try {
				result = dbHelper.getWritableDatabase().update(
						EVENT_IDS_TABLE,
						map,
						BaseColumns._ID + "=?",
						new String[] { Long.toString(_id) });

				// Observers are told whenever update returns without throwing, whatever the row
				// count.
				synchronized (EventId.class) {
					if (dataSetObservers != null)
						for (ExtendedDataSetObserver dataSetObserver : dataSetObservers) {
							dataSetObserver.onChanged();
						}
				}

			} catch (Exception e) {
				Logger.error(this, "Error updating new EventId");
				Logger.error(this, e.getMessage() + "");
			}
		} else { // insert new item
			try {
				result = dbHelper.getWritableDatabase().insert(
						EVENT_IDS_TABLE, null, map);
				_id = result;
				// -1 from insert means no row was written, so observers hear nothing.
				if (result != -1) {
					synchronized (EventId.class) {
						if (dataSetObservers != null)
							for (ExtendedDataSetObserver dataSetObserver : dataSetObservers) {
								dataSetObserver.onInserted();
								dataSetObserver.onChanged();
							}
					}
				}
			} catch (Exception e) {
				Logger.error(this, "Error inserting new MainUserItem");
				Logger.error(this, e.getMessage() + "");
			}
		}

		return result;
	}

	@Override
	public synchronized int delete() {
		// The DELETE is issued for whatever _id holds; only a positive row count resets _id to -1.
		int result = 0;
		try {
			result = dbHelper.getWritableDatabase().delete(EVENT_IDS_TABLE,
					BaseColumns._ID + "=?",
					new String[] { Long.toString(_id) });

		} catch (SQLException e) {
			Logger.error(this, "Error deleting new EventIds");
			Logger.error(this, e.getMessage() + "");
		}
		if (result > 0)
			_id = -1;

		return result;
	}

	@Override
	public synchronized boolean isAvailableInDB() {
		boolean result = false;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		MessageItemCursor cursor = (MessageItemCursor) db
				.rawQueryWithFactory(
						new MessageItemCursor.MessageCursorFactory(),
						"SELECT * FROM " + EVENT_IDS_TABLE
								+ " WHERE " + BaseColumns._ID + " = ?",
						new String[] { String.valueOf(_id) }, null);
		// The cursor is checked for null before reading, so a null cursor gives false.
		if (cursor != null) {
			result = cursor.moveToFirst();
			cursor.close();
		}

		return result;
	}

	public synchronized static void addDataSetObserver(
			ExtendedDataSetObserver dataSetObserver) {
		if (dataSetObservers == null)
			dataSetObservers = new HashSet<ExtendedDataSetObserver>();
		// HashSet.add ignores duplicates anyway, so each observer is held at most once and
		// notified once per change.
		if (!dataSetObservers.contains(dataSetObserver)) {
			dataSetObservers.add(dataSetObserver);
		}
	}

	public synchronized static void removeDataSetObserver(
			ExtendedDataSetObserver dataSetObserver) {
		// Removing an observer that was never added, or before any was added, does nothing.
		if (dataSetObservers != null)
			dataSetObservers.remove(dataSetObserver);

	}
}
