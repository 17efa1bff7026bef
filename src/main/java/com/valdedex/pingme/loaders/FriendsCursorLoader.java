/*
 * Background loader for visible users, switching between the full list and a like-filtered list; a
 * blank or whitespace-only filter loads the full list.
 */
package com.valdedex.pingme.loaders;

import android.content.Context;
import android.database.Cursor;

import com.valdedex.pingme.utils.DBHelper;

public class FriendsCursorLoader extends CustomCursorLoader {

	public FriendsCursorLoader(Context context, DBHelper _dbHelper) {
		super(context, _dbHelper);
	}
	
	public FriendsCursorLoader(Context context, DBHelper _dbHelper, String like) {
		super(context, _dbHelper);
		this.like = like;
	}
	
	@Override
	public Cursor loadInBackground() {
		Cursor c = null;
		if (like == null || like.trim().equals("")){
			c = dbHelper.getVisibleUsersCursor();
		} else {
			c = dbHelper.getVisibleUserItemsWithLike(like);
		}
		// Counting before return keeps that work on the loader thread.
		if (c != null){
			c.getCount();
		}
		return c;
	}

}
