/*
 * Stores the main user's phone registration (country code, phone number, dialing code and main
 * user id) in the MainUserRegistrationInfoItem table. insertOrUpdate asks isAvailableInDB whether
 * a row with the current _id exists, then updates that row or inserts a new one and takes its id.
 * The no-argument constructor passes no DBHelper, while the database methods read dbHelper.
 */
package com.valdedex.pingme.common;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.DBHelper.ContainerItemCursor;
import com.valdedex.pingme.utils.Logger;

public class MainUserRegistrationInfoItem extends BaseDBObject {

	private static final String MAIN_USER_REGISTRATION_INFO_ITEM_TABLE = "MainUserRegistrationInfoItem";
	public long mainUserId;
	/**
	 * These defaults go together: country "US" with dialing code 1.
	 */
	public String countryCode = "US";
	public String phoneNumber;
	public int phoneCode = 1;

	public MainUserRegistrationInfoItem() {
	}

	public MainUserRegistrationInfoItem(DBHelper dbHelper) {
		super(dbHelper);
	}

	@Override
	public long insertOrUpdate() {
		long result = -1;

		// search in db for existed item by _id
		boolean isUpdateOperation = false;
		// An _id of -1 skips the lookup, so an unsaved object is always inserted.
		if (_id != -1)
			isUpdateOperation = isAvailableInDB();

		// prepare values
		ContentValues mainUserMapValues = new ContentValues();
		mainUserMapValues.put(
				"country_code",
				countryCode);
		mainUserMapValues.put(
				"phone_number",
				phoneNumber);
		mainUserMapValues.put(
				"phone_code",
				phoneCode);
		mainUserMapValues.put(
				"main_user_id",
				mainUserId);

		if (isUpdateOperation) { // update existing item
			try {
				result = dbHelper.getWritableDatabase().update(
						MAIN_USER_REGISTRATION_INFO_ITEM_TABLE,
						mainUserMapValues,
						BaseColumns._ID + "=?",
						new String[] { Long.toString(_id) });
			} catch (SQLException e) {
				Logger.error(this, "Error updating new MainUserRegistrationInfoItem");
				Logger.error(this, e.getMessage() + "");
			}
		} else { // insert new item
			try {
				result = dbHelper.getWritableDatabase().insert(
						MAIN_USER_REGISTRATION_INFO_ITEM_TABLE, null,
						mainUserMapValues);
				// Holds the new row id, or -1 when insert failed, so a failed save is tried as an
				// insert again.
				_id = result;
			} catch (SQLException e) {
				Logger.error(this, "Error inserting new MainUserRegistrationInfoItem");
				Logger.error(this, e.getMessage() + "");
			}
		}

		return result;
	}

	@Override
	public int delete() {
		return 0;
	}

	@Override
	public boolean isAvailableInDB() {
		boolean result = false;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ContainerItemCursor cursor = (ContainerItemCursor) db
				.rawQueryWithFactory(
						new ContainerItemCursor.ContainerItemCursorFactory(),
						"SELECT * FROM " + MAIN_USER_REGISTRATION_INFO_ITEM_TABLE
								+ " WHERE " + BaseColumns._ID + " = ?",
						new String[] { String.valueOf(_id) }, null);
		// A null cursor is read as "not stored".
		if (cursor != null) {
			result = cursor.moveToFirst();
			cursor.close();
		}

		return result;
	}

}
