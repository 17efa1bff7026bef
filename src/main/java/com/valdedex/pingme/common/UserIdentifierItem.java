/*
 * Stores a labelled identifier tied to a user row through user_item_id, in the UserIdentifierItem
 * table, using the given DBHelper. insertOrUpdate checks isAvailableInDB when _id is set. It then
 * updates the existing row, or inserts a new one and records its row id in _id. No observers are
 * notified.
 */
package com.valdedex.pingme.common;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.DBHelper.IdentifierItemCursor;
import com.valdedex.pingme.utils.DBHelper.IdentifierItemCursor.IdentifierCursorFactory;
import com.valdedex.pingme.utils.Logger;

public class UserIdentifierItem extends BaseDBObject{
	
	private static final String USER_IDENTIFIER_ITEM_TABLE = "UserIdentifierItem";
	
	public String identifier;
	public String label;
	public long userItemId;

	public UserIdentifierItem(DBHelper inDbHelper) {
		super(inDbHelper);
	}

	@Override
	public synchronized long insertOrUpdate() {
		boolean available = false;
		// With _id at -1 the existence query is skipped and a new row is inserted.
		if (_id !=-1) {
			available = isAvailableInDB();
		}
		long _result = -1;
		ContentValues mainUserMapValues = new ContentValues();
		mainUserMapValues.put("identifier", identifier);
		mainUserMapValues.put("label", label);
		mainUserMapValues.put("user_item_id", userItemId);
		if (available) {
    	     try {
    	    	 // Returns the count of rows changed, not the row id, and leaves _id unchanged.
    	    	 _result = dbHelper.getWritableDatabase().update(USER_IDENTIFIER_ITEM_TABLE, mainUserMapValues, "_id=?", new String[] {Long.toString(_id)});
    	     }
    	     catch (SQLException exc) {
    	    	 Logger.error(UserIdentifierItem.this, "Error updating identifier");
    	    	 Logger.error(UserIdentifierItem.this, "" +exc.getMessage());
    	     }
		} else {
		     try {
		    	 _result = dbHelper.getWritableDatabase().insert(USER_IDENTIFIER_ITEM_TABLE, null, mainUserMapValues);
		    	 // A failed insert returns -1, and that value is also written into _id, marking
		    	 // the object as not stored.
		    	 _id = _result;
		     }
		     catch (SQLException exc) {
		    	 Logger.error(UserIdentifierItem.this, "Error writing new identifier");
		    	 Logger.error(UserIdentifierItem.this, "" +exc.getMessage());
		     }
	    }
		return _result;
	}

	@Override
	public synchronized int delete() {
		int _result = 0;
		if (_result > 0) {
	    	 _id = -1;
	    }
		return _result;
	}

	@Override
	public synchronized boolean isAvailableInDB() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		boolean result = false;
		IdentifierItemCursor _c = null;
		// Looks the row up by _id with a bound parameter; the result is true when the cursor has a
		// first row, and a non-null cursor is closed before returning.
		_c = (IdentifierItemCursor)db.rawQueryWithFactory(new IdentifierCursorFactory(),
                   "SELECT * FROM " + USER_IDENTIFIER_ITEM_TABLE + " WHERE _id = ?", new String[] {String.valueOf(_id)}, null);
		if (_c !=null) {
		   	result = _c.moveToFirst();
		   	_c.close();
		}
		return result;
	}
	
	@Override
	public boolean findInDataBaseAndFill(long inId) {
		return super.findInDataBaseAndFill(inId);
	}

}
