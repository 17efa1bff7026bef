/*
 * Links a message thread to a user item as a row of the UserThreadRels table, through the given
 * DBHelper. insertOrUpdate runs isAvailableInDB on the current _id. It then updates that row, or
 * inserts a new one and keeps the new row id in _id. delete removes the row by _id and resets _id
 * to -1 when a row was removed.
 */
package com.valdedex.pingme.common;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.DBHelper.UserThreadRelsCursor;
import com.valdedex.pingme.utils.DBHelper.UserThreadRelsCursor.UserThreadRelsCursorFactory;
import com.valdedex.pingme.utils.Logger;

public class UserThreadRels extends BaseDBObject{
	
	private static final String USER_THREAD_RELS_TABLE = "UserThreadRels";
	
	public long messageThreadId;
	public long userItemId;

	public UserThreadRels(DBHelper inDbHelper) {
		super(inDbHelper);
	}

	@Override
	public synchronized long insertOrUpdate() {
		// The existence check runs even when _id is -1, and then finds a row only if one is stored
		// under that _id, so a new object normally takes the insert path.
		boolean available = isAvailableInDB();
		long _result = -1;
		ContentValues mainUserMapValues = new ContentValues();
		mainUserMapValues.put("message_thread_id", messageThreadId);
		mainUserMapValues.put("user_item_id", userItemId);
		if (available) {
			try {
		    	 _result = dbHelper.getWritableDatabase().update(USER_THREAD_RELS_TABLE, mainUserMapValues, "_id=?", new String[] {Long.toString(_id)});
		     }
		     catch (SQLException exc) {
		    	 Logger.error(UserThreadRels.this, "Error updating UserThreadRels");
		    	 Logger.error(UserThreadRels.this, "" +exc.getMessage());
		     }
		} else {
		     try {
		    	 // The new row id, or -1 when the insert fails, becomes _id.
		    	 _result = dbHelper.getWritableDatabase().insert(USER_THREAD_RELS_TABLE, null, mainUserMapValues);
		    	 _id = _result;
		     }
		     catch (SQLException exc) {
		    	 Logger.error(UserThreadRels.this, "Error writing new UserThreadRels");
		    	 Logger.error(UserThreadRels.this, "" +exc.getMessage());
		     }
		}
	    return _result;
	}

	@Override
	public synchronized int delete() {
		int _result=0;
		try {
	    	 _result = dbHelper.getWritableDatabase().delete(USER_THREAD_RELS_TABLE, "_id=?", new String[] {Long.toString(_id)});
	     }
	     catch (SQLException exc) {
	    	 Logger.error(UserThreadRels.this, "Error deleting UserThreadRels");
	    	 Logger.error(UserThreadRels.this, "" +exc.getMessage());
	     }
	     // _id is cleared only when a row was actually removed; deleting an object with no stored
	     // row leaves it unchanged.
	     if (_result > 0) {
	    	 _id = -1;
	     }
	     return _result;
	}

	@Override
	public synchronized boolean isAvailableInDB() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		boolean result = false;
		UserThreadRelsCursor _c = null;
		// Looks the row up by _id with a bound parameter; the result is true when at least one row
		// is returned, and a non-null cursor is closed before returning.
		_c = (UserThreadRelsCursor)db.rawQueryWithFactory(new UserThreadRelsCursorFactory(),
                   "SELECT * FROM " + USER_THREAD_RELS_TABLE + " WHERE _id = ?", new String[] {String.valueOf(_id)}, null);
		if (_c !=null) {
		   	result = _c.moveToFirst();
		   	_c.close();
		}
		return result;
	}

}
