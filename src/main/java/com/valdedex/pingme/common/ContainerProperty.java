/*
 * Stores one key/value property row in the ContainerProperty table, linked to a container item id
 * and a media item id. insertOrUpdate first asks isAvailableInDB whether a row with the current
 * _id exists, then either updates that row or inserts a new one and adopts its id. delete removes
 * the row and sets _id back to -1, which the code treats as "not stored yet". The three database
 * methods are synchronized on the instance, so a save, a delete and an existence check on one
 * object never interleave.
 */
package com.valdedex.pingme.common;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.DBHelper.ContainerPropertyCursor;
import com.valdedex.pingme.utils.Logger;

public class ContainerProperty extends BaseDBObject {

	private static final String CONTAINER_PROPERTY_TABLE = "ContainerProperty";
	public long containerItemId; // attached container item
	public long mediaItemId;
	public String key;
	public String value;

	public ContainerProperty(DBHelper dbHelper) {
		super(dbHelper);
	}

	@Override
	public synchronized long insertOrUpdate() {
		// Stays -1 when an SQLException is caught, so either path reports failure as -1.
		long result = -1;

		// search in db for existed item by _id
		boolean isUpdateOperation = false;
		// With _id at -1 the lookup is skipped and the object is inserted; a set _id whose row no
		// longer exists also falls through to insert and gets a new id.
		if (_id != -1)
			isUpdateOperation = isAvailableInDB();

		// prepare values
		ContentValues map = new ContentValues();
		map.put("key", key);
		map.put("value", value);
		map.put("container_item_id",
				containerItemId);
		map.put("media_item_id",
				mediaItemId);

		if (isUpdateOperation) { // update existing item
			try {
				// update returns the number of matched rows, so here the result is 1 or 0 rather
				// than a row id.
				result = dbHelper.getWritableDatabase().update(
						CONTAINER_PROPERTY_TABLE,
						map,
						BaseColumns._ID + "=?",
						new String[] { Long.toString(_id) });
			} catch (SQLException e) {
				Logger.error(this, "Error updating new ContainerProperty");
				Logger.error(this, e.getMessage() + "");
			}
		} else { // insert new item
			try {
				result = dbHelper.getWritableDatabase().insert(
						CONTAINER_PROPERTY_TABLE, null, map);
				// insert returns the new row id, or -1 on failure, so a failed insert leaves _id
				// at -1 and the next call tries to insert again.
				_id = result;
			} catch (SQLException e) {
				Logger.error(this, "Error writing new ContainerProperty");
				Logger.error(this, e.getMessage() + "");
			}
		}

		return result;
	}

	@Override
	public synchronized int delete() {
		int result = 1; // result = 1 if item is not persistent in DB
		if (_id != -1) {
			result = 0; // return number of affect rows
			try {
				result = dbHelper.getWritableDatabase().delete(
						CONTAINER_PROPERTY_TABLE, BaseColumns._ID + "=?",
						new String[] { Long.toString(_id) });
			} catch (SQLException e) {
				Logger.error(this, "Error deleting MainUserItem");
				Logger.error(this, e.getMessage() + "");
			}
			// _id is cleared only after a real deletion, so a later insertOrUpdate stores this
			// object again as a new row.
			if (result > 0)
				_id = -1;
		}

		return result;
	}

	@Override
	public synchronized boolean isAvailableInDB() {
		boolean result = false;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ContainerPropertyCursor cursor = (ContainerPropertyCursor) db
				.rawQueryWithFactory(
						new ContainerPropertyCursor.ContainerPropertyCursorFactory(),
						"SELECT * FROM " + CONTAINER_PROPERTY_TABLE
								+ " WHERE " + BaseColumns._ID + " = ?",
						new String[] { String.valueOf(_id) }, null);
		// moveToFirst is true only when the query returned at least one row, which is the whole
		// existence answer.
		result = cursor.moveToFirst();
		cursor.close();

		return result;
	}

	@Override
	public boolean findInDataBaseAndFill(long _id) {
		return super.findInDataBaseAndFill(_id);
	}

}
