/*
 * Stores the device owner's profile (names, zip code, email, state, external ids, outgoing colour
 * and avatar flag) in the MainUserItem table, and reads the current status text from
 * MainUserStatusItem. insertOrUpdate updates the row for the current _id when isAvailableInDB
 * finds it, or inserts one; both paths call dbHelper.setMainUserItemChanged, and an update also
 * sends onChanged to every observer. The int constants 0 to 4 number the account-creation steps.
 * The observer set is static, created on first registration and guarded by MainUserItem.class.
 */
package com.valdedex.pingme.common;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.DBHelper.MainUserItemCursor;
import com.valdedex.pingme.utils.DBHelper.MainUserStatusItemCursor;
import com.valdedex.pingme.utils.ExtendedDataSetObserver;
import com.valdedex.pingme.utils.Logger;

import java.util.HashSet;

public class MainUserItem extends AbstractUserItem {

	/**
	 * Numbered in the order the sign-up moves: no data, phone entry, SMS screen, user data,
	 * finished.
	 */
	public final static int NO_MAIN_USER_DATA = 0;
	public final static int CREATE_ACCOUNT_INPUT_PHONE = 1;
	public final static int CREATE_ACCOUNT_SMS_SCREEN = 2;
	public final static int CREATE_ACCOUNT_INPUT_USER_DATA = 3;
	public final static int CREATE_ACCOUNT_FINISHED = 4;

	/**
	 * Fixes the serialized version id; changing it makes earlier serialized instances unreadable.
	 */
	private static final long serialVersionUID = 2567272116917487128L;

	private static final String MAIN_USER_ITEM_TABLE = "MainUserItem";
	public static HashSet<ExtendedDataSetObserver> dataSetObservers;

	public String zipCode;
	public String email;

	public MainUserItem(DBHelper dbHelper) {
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
		ContentValues mainUserMapValues = new ContentValues();
		mainUserMapValues.put("zip_code", zipCode);
		mainUserMapValues.put("email", email);
		// Names are trimmed before storing, and a null name is left out of the values, so an
		// update keeps that column's current value.
		if (firstName != null)
			mainUserMapValues.put("first_name",
					firstName.trim());
		if (lastName != null)
			mainUserMapValues.put("last_name",
					lastName.trim());
		mainUserMapValues.put("state", state);
		mainUserMapValues.put("ext_user_id", extUserId);
		mainUserMapValues.put("ext_last_update_id",
				extLastUpdateId);
		mainUserMapValues
				.put("outgoing_color", outgoingColor);
		// use_fb_avatar is written only when the schema version constant is above 6, so older
		// schemas never receive the column.
		if (DBHelper.DB_CURRENT_VERSION > 6)
			mainUserMapValues.put("use_fb_avatar",
					useFbAvatar);

		if (isUpdateOperation) { // update existing item

			try {
				result = dbHelper.getWritableDatabase().update(
						MAIN_USER_ITEM_TABLE,
						mainUserMapValues,
						BaseColumns._ID + "=?",
						new String[] { Long.toString(_id) });
				// update returns a row count of zero or more, so this check passes whenever update
				// does not throw.
				if (result != -1) {

					// The DBHelper change hook runs before the observers are notified.
					dbHelper.setMainUserItemChanged();
					synchronized (MainUserItem.class) {
						if (dataSetObservers != null)
							for (ExtendedDataSetObserver dataSetObserver : dataSetObservers) {
								dataSetObserver.onChanged();
							}
					}

				}
			} catch (Exception e) {
				Logger.error(this, "Error updating new MainUserItem");
				Logger.error(this, e.getMessage() + "");
			}
		} else { // insert new item
			try {
				result = dbHelper.getWritableDatabase().insert(
						MAIN_USER_ITEM_TABLE, null, mainUserMapValues);
				_id = result;
				// An insert reaches the change hook whatever id it returned and notifies no
				// observers.
				dbHelper.setMainUserItemChanged();
			} catch (Exception e) {
				Logger.error(this, "Error inserting new MainUserItem");
				Logger.error(this, e.getMessage() + "");
			}
		}

		return result;
	}

	@Override
	public synchronized int delete() {
		int result = 0;
		try {
			result = dbHelper.getWritableDatabase().delete(
					MAIN_USER_ITEM_TABLE,
					BaseColumns._ID + "=?",
					new String[] { Long.toString(_id) });
			// The change hook runs after any DELETE that does not throw, even one that removed no
			// row.
			dbHelper.setMainUserItemChanged();
		} catch (SQLException e) {
			Logger.error(this, "Error deleting MainUserItem");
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
		MainUserItemCursor cursor = (MainUserItemCursor) db
				.rawQueryWithFactory(
						new MainUserItemCursor.MainUserCursorFactory(),
						"SELECT * FROM " + MAIN_USER_ITEM_TABLE
								+ " WHERE " + BaseColumns._ID + " = ?",
						new String[] { String.valueOf(_id) }, null);
		result = cursor.moveToFirst();
		cursor.close();

		return result;
	}

	/**
	 * Returns the text of the first MainUserStatusItem row with current = 1, or null when there is
	 * none or the cursor is null. The query does not filter on this user's id.
	 */
	public String getStatusText() {
		String result = null;
		String sql = "SELECT * FROM " + "MainUserStatusItem" + " WHERE "
				+ "current" + " = 1";
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		MainUserStatusItemCursor cursor = (MainUserStatusItemCursor) db
				.rawQueryWithFactory(
						new MainUserStatusItemCursor.MainUserStatusItemCursorFactory(),
						sql, null, null);
		if (cursor != null) {
			MainUserStatusItem mainUserStatus = null;
			if (cursor.moveToFirst()) {
				mainUserStatus = new MainUserStatusItem(dbHelper);

				// A whole status object is filled from the row, but only its text is returned.
				mainUserStatus._id = cursor.getColId();
				mainUserStatus.current = true;
				mainUserStatus.predefined = cursor.getColPredefined() == 1;
				mainUserStatus.text = cursor.getColText();
				mainUserStatus.mainUserId = cursor.getColMainUserId();
			}
			cursor.close();
			result = mainUserStatus == null ? null : mainUserStatus.text;
		}
		return result;
	}

	public synchronized static void addDataSetObserver(
			ExtendedDataSetObserver dataSetObserver) {
		if (dataSetObservers == null)
			dataSetObservers = new HashSet<ExtendedDataSetObserver>();
		// Adding an observer twice has no effect, because HashSet keeps one copy.
		dataSetObservers.add(dataSetObserver);

	}

	public synchronized static void removeDataSetObserver(
			ExtendedDataSetObserver dataSetObserver) {
		if (dataSetObservers != null)
			dataSetObservers.remove(dataSetObserver);

	}
}
