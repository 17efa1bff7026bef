/*
 * Stores one news entry as a row of the NewsItem table, through the DBHelper given at
 * construction. insertOrUpdate asks isAvailableInDB whether a row with the current _id exists. It
 * then updates that row, or inserts a new one and keeps the new row id in _id. Observers in a
 * static set shared by every instance are told of successful inserts only, and both the set and
 * its notification loop are guarded by the NewsItem class lock. delete removes the row by _id and
 * resets _id to -1 when a row was removed.
 */
package com.valdedex.pingme.common;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.DBHelper.NewsItemCursor;
import com.valdedex.pingme.utils.DBHelper.NewsItemCursor.NewsCursorFactory;
import com.valdedex.pingme.utils.ExtendedDataSetObserver;
import com.valdedex.pingme.utils.Logger;

import java.util.HashSet;
import java.util.Iterator;

public class NewsItem extends BaseDBObject{
	
	private static final String NEWS_ITEM_TABLE = "NewsItem";
	
	public String text;
	public String title;
	public String content;
	public int type;
	public String date;
	public boolean unread;
	public String by;
	public String alink;
	public String footer;
	
	/**
	 * Shared by all NewsItem instances and null until the first addDataSetObserver call, so every
	 * reader checks for null first.
	 */
	public static HashSet<ExtendedDataSetObserver> dataSetObservers;
	
	public static final int SEND_MESSAGE = 1;
	public static final int OPEN_LINK = 2;
	public static final int SHOW_PROFILE_AVATAR = 3;
	public static final int SHOW_PROFILE_STATUS = 4;
	
	public NewsItem(DBHelper inDbHelper) {
		super(inDbHelper);
	}

	@Override
	public synchronized long insertOrUpdate() {
		boolean available = false;
		// An _id of -1 means no row has been stored, so the lookup is skipped and the insert path
		// is taken.
		if (_id != -1) {
			available = isAvailableInDB();
		}
		long _result = -1;
		ContentValues mainUserMapValues = new ContentValues();
		mainUserMapValues.put("content", content);
		mainUserMapValues.put("title", title);
		mainUserMapValues.put("unread", unread);
		mainUserMapValues.put("text", text);
		mainUserMapValues.put("type", type);
		mainUserMapValues.put("date", date);
		
		// The by_value, alink and footer_val columns are written only when the schema version is
		// above 2; at version 2 or lower these three fields are not stored.
		if (DBHelper.DB_CURRENT_VERSION > 2) {
			mainUserMapValues.put("by_value", by);
			mainUserMapValues.put("alink", alink);
			mainUserMapValues.put("footer_val", footer);
		}
		
		if (available) {
			try {
		    	 // update returns the number of rows changed, so a successful update returns 1
		    	 // rather than the row id, and _id is left as it is.
		    	 _result = dbHelper.getWritableDatabase().update(NEWS_ITEM_TABLE, mainUserMapValues, "_id=?", new String[] {Long.toString(_id)});
		     }
		     catch (SQLException exc) {
		    	 Logger.error(NewsItem.this, "Error updating NewsItem");
		    	 Logger.error(NewsItem.this, "" +exc.getMessage());
		     }
		} else {
			try {
		    	 // insert returns the new row id, or -1 on failure, and either value goes into
		    	 // _id, so a failed insert leaves the object marked as not stored.
		    	 _result = dbHelper.getWritableDatabase().insert(NEWS_ITEM_TABLE, null, mainUserMapValues);
		    	 _id = _result;
		    	 
		    	 if (_result != -1) {
		    		 // notify all observers
		    		 synchronized (NewsItem.class) {
						if (dataSetObservers!=null) {
						    	 Iterator<ExtendedDataSetObserver> autoIterator = dataSetObservers.iterator();
						    	 while(autoIterator.hasNext()) {
						    		 ExtendedDataSetObserver observer = autoIterator.next();
						    		 observer.onInserted();
						    		 observer.onChanged();
						    	 }
						     }
					}
		    	 }
		     }
		     catch (Exception exc) {
		    	 // Catches any Exception, so an observer that throws is logged here as well; _id
		    	 // keeps the value assigned above and the remaining observers are not called.
		    	 Logger.error(NewsItem.this, "Error writing new NewsItem");
		    	 Logger.error(NewsItem.this, "" +exc.getMessage());
		     }
		}
	    return _result;
	}
	
	/**
	 * Creates the set on first registration; adding the same observer twice keeps one entry
	 * because the set is a HashSet.
	 */
	public static synchronized void addDataSetObserver(ExtendedDataSetObserver dataSetObserver) {
		if (dataSetObservers == null) {
	    	 dataSetObservers = new HashSet<ExtendedDataSetObserver>();
	     }
	     dataSetObservers.add(dataSetObserver);
	}
	
	public static synchronized void removeDataSetObserver(ExtendedDataSetObserver dataSetObserver) {
		if (dataSetObservers !=null) {
	    	 dataSetObservers.remove(dataSetObserver);
	     }
	}
	
	@Override
	public synchronized int delete() {
		int _result=0;
		try {
	    	 _result = dbHelper.getWritableDatabase().delete(NEWS_ITEM_TABLE, "_id=?", new String[] {Long.toString(_id)});
	     }
	     catch (SQLException exc) {
	    	 Logger.error(NewsItem.this, "Error writing new MediaItem");
	    	 Logger.error(NewsItem.this, "" +exc.getMessage());
	     }
	     // Only a delete that removed a row clears _id, so an object whose row was already gone
	     // keeps its old _id.
	     if (_result > 0) {
	    	 _id = -1;
	     }
	     return _result;
	}

	@Override
	public synchronized boolean isAvailableInDB() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		boolean result = false;
		NewsItemCursor _c = null;
		// Binds the id as a query parameter and reports whether at least one row came back; a
		// non-null cursor is closed before returning.
		_c = (NewsItemCursor)db.rawQueryWithFactory(new NewsCursorFactory(),
                                                     "SELECT * FROM " + NEWS_ITEM_TABLE + " WHERE _id = ?", new String[] {String.valueOf(_id)}, null);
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
