/*
 * Saves one avatar record to the AvatarItem table and tells registered observers about inserts and
 * updates. insertOrUpdate updates only when _id is set and isAvailableInDB finds the row;
 * otherwise it inserts and adopts the new row id. delete clears _id on success, so the next save
 * inserts again. Every instance shares one static observer set, which the synchronized static
 * methods guard and which is copied before each notification round; the static flag mutes
 * notifications for all instances until enableListeners is called.
 */
package com.valdedex.pingme.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.ExtendedDataSetObserver;
import com.valdedex.pingme.utils.Logger;

import java.util.HashSet;

public class AvatarItem extends BaseDBObject {

	private static final String AVATAR_ITEM_TABLE = "AvatarItem";
	
	// Attributes
	public boolean isLoaded;
	public boolean isUploaded;
	
	/**
	 * Default bucket written to ext_bucket unless a caller replaces it before saving.
	 */
	public String extBucketId = "prod.users.pingme";
	public String extAvatarId;
	
	public long mainUserId;
	
	public long userItemId;
	
	public long newsItemId;
	public long messageThreadId;
	
	// Database Listeners
	private static boolean disableListeners = false;
	public static HashSet<ExtendedDataSetObserver> dataSetObservers;	
	
	public AvatarItem(DBHelper dph) {
		super(dph);
	}

	@Override
	public long insertOrUpdate() {
		boolean isUpdateMode = false;
		long retId = -1;
		
		// Check for updating /inserting
		if ( _id != -1 ) {
			isUpdateMode = isAvailableInDB();
		}
		
		// Create values and fill attributes
		ContentValues values = new ContentValues();
		values.put("loaded", 			isLoaded);
		values.put("uploaded", 			isUploaded);
		values.put("main_user_item_id",		mainUserId);
		values.put("user_item_id", 			userItemId);
		// The news and thread columns are written only when the schema version constant is above
		// 3, so saves against an older schema leave them out.
		if ( DBHelper.DB_CURRENT_VERSION > 3 ) {
			values.put("news_item_id",			newsItemId);
			values.put("message_thread_id",			messageThreadId);
		}
		values.put("ext_bucket",		extBucketId);
		values.put("ext_avatar_id", 			extAvatarId);
		
		// Insert row and get id
		if ( isUpdateMode ) {
			try {
				// In this branch update returns the affected-row count, not a row id, so a
				// successful update returns 1 rather than _id.
				retId = dbHelper.getWritableDatabase().update(AVATAR_ITEM_TABLE, 
						values, "_id=?", new String[]{ Long.toString(_id) });		
				
				if ( dataSetObservers != null && _id != -1 && !disableListeners ) {
					// Iterates a copy taken under the class lock, so an observer can add or remove
					// observers from inside its callback.
					for (ExtendedDataSetObserver dso : observerSnapshot()) {
						dso.onChanged();
					}
				}
			} catch ( Exception ex ) {
				Logger.error(this, "Error updating AvatarItem");
				Logger.error(this, ""+ex.getMessage());
			}
		} else {
			try {
				retId = dbHelper.getWritableDatabase()
						.insert(AVATAR_ITEM_TABLE, null, values );
				
				// insert returns -1 on failure, which resets _id to -1 and skips the onInserted
				// round.
				_id = retId;
				
				if ( dataSetObservers != null && _id != -1  && !disableListeners ) {
					for (ExtendedDataSetObserver dso : observerSnapshot()) {
						dso.onInserted();
					}
				}
			} catch ( Exception ex ) {
				Logger.error(this, "Error writing new AvatarItem");
				Logger.error(this, ""+ex.getMessage());
			}
		}
		
		// Return new ID
		return retId;
	}
	
	@Override
	public int delete() {
		int count = 0;
		
		try {
			count = dbHelper.getWritableDatabase().delete(AVATAR_ITEM_TABLE, 
					"_id=?", new String[]{ Long.toString(_id) });
		} catch ( SQLException ex ) {
			Logger.error(this, "Error deleting AvatarItem");
			Logger.error(this, ""+ex.getMessage());
		}
		
		// Clearing _id only after a real delete makes the next insertOrUpdate insert a fresh row;
		// deletes send no observer callbacks.
		if ( count > 0 ) {
			_id = -1;
		}
		
		return count;
	}
	
	@Override
	public boolean isAvailableInDB() {
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		boolean retval = false;
		 
	    Cursor cursor = db.rawQueryWithFactory(
	    		new DBHelper.LocationCursor.LocationCursorFactory(),
	    		"SELECT * FROM "+ AVATAR_ITEM_TABLE +" WHERE _id = ?", 
	    		new String[] { String.valueOf(_id) }, 
	    		null);
	    
	    // moveToFirst is true only when at least one row matched the _id.
	    retval = cursor.moveToFirst();
	    cursor.close();
	    
		return retval;		
	}
	
	
	
	// Listeners
	public static synchronized void addDataSetObserver(ExtendedDataSetObserver dataSetObserver) {
		// Created lazily; because it is a HashSet, registering the same observer twice keeps one
		// entry.
		if ( dataSetObservers == null ) {
			dataSetObservers = new HashSet<ExtendedDataSetObserver>();
		}
		
		dataSetObservers.add(dataSetObserver);
	}
	public static synchronized void removeDataSetObserver(ExtendedDataSetObserver dataSetObserver) {
		if ( dataSetObservers != null ) {
			dataSetObservers.remove(dataSetObserver);
		}
	}
	private static synchronized HashSet<ExtendedDataSetObserver> observerSnapshot() {
		return dataSetObservers == null ? new HashSet<ExtendedDataSetObserver>()
				: new HashSet<ExtendedDataSetObserver>(dataSetObservers);
	}
	public static void disableListeners() {
		disableListeners = true;
	}
	public static void enableListeners() {
		disableListeners = false;
	}
	
}
