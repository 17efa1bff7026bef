/*
 * Stores the main user's status lines in the MainUserStatusItem table: the text, whether it is
 * predefined, and whether it is the current one. insertOrUpdate asks isAvailableInDB whether a row
 * with the current _id exists, then updates it or inserts a new row and adopts its id.
 * MainUserItem.getStatusText reads back the row whose current column is 1. The database methods
 * are synchronized on the instance.
 */
package com.valdedex.pingme.common;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.DBHelper.MainUserStatusItemCursor;
import com.valdedex.pingme.utils.Logger;

public class MainUserStatusItem extends BaseDBObject {
	private static final String MAIN_USER_STATUS_ITEM_TABLE = "MainUserStatusItem";
	public long mainUserId;
	/**
	 * Stored as a boolean, which SQLite keeps as 1 or 0; that is why the lookup for the current
	 * status matches current = 1.
	 */
	public boolean current; // is Current status for mainUser
	public boolean predefined; // predefined status
	public String text;

	public MainUserStatusItem(DBHelper dbHelper) {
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
		// Every field is written on each save, so an update overwrites text and flags together.
		map.put("current", current);
		map.put("predefined",
				predefined);
		map.put("text", text);
		map.put("main_user_id",
				mainUserId);

		if (isUpdateOperation) { // update existing item
			try {
				result = dbHelper.getWritableDatabase().update(
						MAIN_USER_STATUS_ITEM_TABLE,
						map,
						BaseColumns._ID + "=?",
						new String[] { Long.toString(_id) });
			} catch (SQLException e) {
				Logger.error(this, "Error updating MainUserStatusItem");
				Logger.error(this, e.getMessage() + "");
			}
		} else { // insert new item
			try {
				result = dbHelper.getWritableDatabase().insert(
						MAIN_USER_STATUS_ITEM_TABLE, null, map);
				_id = result;
			} catch (SQLException e) {
				Logger.error(this, "Error inserting MainUserStatusItem");
				Logger.error(this, e.getMessage() + "");
			}
		}

		return result;
	}

	@Override
	public boolean findInDataBaseAndFill(long _id) {
		return super.findInDataBaseAndFill(_id);
	}

	@Override
	public synchronized int delete() {
		// _id is kept after a deletion, so a later insertOrUpdate finds no row and inserts a new
		// one with a fresh id.
		int result = 0; // return number of affect rows
		try {
			result = dbHelper.getWritableDatabase().delete(
					MAIN_USER_STATUS_ITEM_TABLE, BaseColumns._ID + "=?",
					new String[] { Long.toString(_id) });
		} catch (SQLException e) {
			Logger.error(this, "Error deleting MainUserStatusItem");
			Logger.error(this, e.getMessage() + "");
		}

		return result;
	}

	@Override
	public synchronized boolean isAvailableInDB() {
		boolean result = false;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		MainUserStatusItemCursor cursor = (MainUserStatusItemCursor) db
				.rawQueryWithFactory(
						new MainUserStatusItemCursor.MainUserStatusItemCursorFactory(),
						"SELECT * FROM " + MAIN_USER_STATUS_ITEM_TABLE
								+ " WHERE " + BaseColumns._ID + " = ?",
						new String[] { String.valueOf(_id) }, null);
		// Without a cursor the result stays false.
		if (cursor != null) {
			result = cursor.moveToFirst();
			cursor.close();
		}

		return result;
	}

}
