/*
 * Stores a latitude/longitude pair for a user within a message thread in the LocationItem table.
 * insertOrUpdate checks with isAvailableInDB whether a row with the current _id exists, then
 * updates it or inserts a new row and takes its id. delete removes the row and sets _id to -1,
 * which marks the object as not stored. The database methods are synchronized on the instance.
 */
package com.valdedex.pingme.common;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.DBHelper.LocationCursor;
import com.valdedex.pingme.utils.Logger;

public class LocationItem extends BaseDBObject {

	private static final String LOCATION_ITEM_TABLE = "LocationItem";
	public long messageThreadId;
	public long userItemId;
	/**
	 * Kept as float, which holds about seven significant digits, so a coordinate such as 123.4567
	 * keeps about four decimals.
	 */
	public float latitude;
	public float longitude;

	public LocationItem(DBHelper dbHelper) {
		super(dbHelper);
	}

	@Override
	public synchronized long insertOrUpdate() {
		long result = -1;

		// search in db for existed item by _id
		boolean isUpdateOperation = false;
		// An _id of -1 means the object has never been stored, so it goes straight to insert.
		if (_id != -1)
			isUpdateOperation = isAvailableInDB();

		// prepare values
		ContentValues map = new ContentValues();
		map.put("latitude", latitude);
		map.put("longitude", longitude);
		// The messageThreadId field is written to the column named thread_item_id.
		map.put("thread_item_id", messageThreadId);
		map.put("user_item_id", userItemId);

		if (isUpdateOperation) { // update existing item
			try {
				result = dbHelper.getWritableDatabase().update(
						LOCATION_ITEM_TABLE,
						map,
						BaseColumns._ID + "=?",
						new String[] { Long.toString(_id) });
			} catch (SQLException e) {
				Logger.error(this, "Error updating LocationItem");
				Logger.error(this, e.getMessage() + "");
			}
		} else { // insert new item
			try {
				result = dbHelper.getWritableDatabase().insert(
						LOCATION_ITEM_TABLE, null, map);
				// A failed insert returns -1, which leaves _id marked as not stored.
				_id = result;
			} catch (SQLException e) {
				Logger.error(this, "Error writing new LocationItem");
				Logger.error(this, e.getMessage() + "");
			}
		}

		return result;
	}

	@Override
	public synchronized int delete() {
		int result = 1; // result = 1 if item is not persistent in DB
		// An unstored object reports 1 without touching the database, as if one row had gone.
		if (_id != -1) {
			result = 0; // return number of affect rows
			try {
				result = dbHelper.getWritableDatabase().delete(
						LOCATION_ITEM_TABLE, BaseColumns._ID + "=?",
						new String[] { Long.toString(_id) });
			} catch (SQLException e) {
				Logger.error(this, "Error deleting LocationItem");
				Logger.error(this, e.getMessage() + "");
			}
			// Resetting _id only after a real deletion lets a later save insert the object anew.
			if (result > 0)
				_id = -1;
		}

		return result;
	}

	@Override
	public synchronized boolean isAvailableInDB() {
		boolean result = false;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		LocationCursor cursor = (LocationCursor) db
				.rawQueryWithFactory(
						new LocationCursor.LocationCursorFactory(),
						"SELECT * FROM " + LOCATION_ITEM_TABLE
								+ " WHERE " + BaseColumns._ID + " = ?",
						new String[] { String.valueOf(_id) }, null);
		// True only when the lookup returned a row; the cursor is closed straight after.
		result = cursor.moveToFirst();
		cursor.close();

		return result;
	}

	@Override
	public boolean findInDataBaseAndFill(long _id) {
		return super.findInDataBaseAndFill(_id);
	}

}
