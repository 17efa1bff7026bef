/*
 * Stores one media item (image, audio, video or preview) in the MediaItem table, with upload and
 * load flags, external media, bucket and creator ids, and the last fetch date. insertOrUpdate asks
 * isAvailableInDB whether a row with the current _id exists, then updates that row or inserts a
 * new one and takes its id. delete removes the row and resets _id to -1 on success. These database
 * methods are synchronized on the instance.
 */
package com.valdedex.pingme.common;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.DBHelper.MediaItemCursor;
import com.valdedex.pingme.utils.Logger;

public class MediaItem extends BaseDBObject {

	/**
	 * Type codes written to the type column.
	 */
	public final static int IMAGE = 1;
	public final static int AUDIO = 2;
	public final static int VIDEO = 3;
	public final static int PREVIEW = 4;

	private static final String MEDIA_ITEM_TABLE = "MediaItem";
	public long mainUserItemId;
	public boolean uploaded;
	public boolean loaded;
	public String extMediaId;
	/**
	 * Default written to ext_bucket unless the caller sets another value first.
	 */
	public String extBucketId = "prod.users.pingme";
	public long extCreatorId;
	public int type;
	/**
	 * Stored as given; nothing here parses or checks its format.
	 */
	public String lastGetDate;

	public MediaItem(DBHelper dbHelper) {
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
		map.put("main_user_item_id", mainUserItemId);
		// The two flags are stored as 1 or 0.
		map.put("uploaded", uploaded);
		map.put("loaded", loaded);
		map.put("ext_media_id", extMediaId);
		map.put("ext_bucket", extBucketId);
		map.put("ext_creator_id", extCreatorId);
		map.put("type", type);
		map.put("last_get_date", lastGetDate);
		if (isUpdateOperation) { // update existing item
			try {
				result = dbHelper.getWritableDatabase().update(MEDIA_ITEM_TABLE,
						map,
						BaseColumns._ID + "=?",
						new String[] { Long.toString(_id) });
			} catch (SQLException e) {
				Logger.error(this, "Error updating MediaItem");
				Logger.error(this, e.getMessage() + "");
			}
		} else { // insert new item
			try {
				result = dbHelper.getWritableDatabase().insert(MEDIA_ITEM_TABLE,
						null,
						map);
				_id = result;
			} catch (SQLException e) {
				Logger.error(this, "Error writing new MediaItem");
				Logger.error(this, e.getMessage() + "");
			}
		}

		return result;
	}

	@Override
	public synchronized int delete() {
		// The DELETE is issued for whatever _id holds, and the count of removed rows is returned.
		int result = 0;
		try {
			result = dbHelper.getWritableDatabase().delete(MEDIA_ITEM_TABLE,
					BaseColumns._ID + "=?",
					new String[] { Long.toString(_id) });
		} catch (SQLException e) {
			Logger.error(this, "Error writing new MediaItem");
			Logger.error(this, e.getMessage() + "");
		}
		// Clearing _id only after a real deletion lets the object be saved again as a new row.
		if (result > 0)
			_id = -1;

		return result;
	}

	@Override
	public synchronized boolean isAvailableInDB() {
		boolean result = false;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		MediaItemCursor cursor = (MediaItemCursor) db
				.rawQueryWithFactory(
						new MediaItemCursor.MediaItemCursorFactory(),
						"SELECT * FROM " + MEDIA_ITEM_TABLE + " WHERE "
								+ BaseColumns._ID + " = ?",
						new String[] { String.valueOf(_id) }, null);
		// True only when a cursor came back and it holds at least one row.
		if (cursor != null) {
			result = cursor.moveToFirst();
			cursor.close();
		}

		return result;
	}

	@Override
	public boolean findInDataBaseAndFill(long _id) {
		// Delegates unchanged to the base lookup.
		return super.findInDataBaseAndFill(_id);
	}

}
