/*
 * Background loader for message threads: with no filter, or only whitespace, it loads threads that
 * have messages, otherwise threads matching the like text.
 */
package com.valdedex.pingme.loaders;

import android.content.Context;
import android.database.Cursor;

import com.valdedex.pingme.utils.DBHelper;

public class ConversationsCursorLoader extends CustomCursorLoader {

	public ConversationsCursorLoader(Context context, DBHelper _dbHelper) {
		super(context, _dbHelper);
	}
	
	public ConversationsCursorLoader(Context context, DBHelper _dbHelper, String like) {
		super(context, _dbHelper);
		this.like = like;
	}
	
	@Override
	public Cursor loadInBackground() {
		Cursor c = null;
		// Trimming makes a filter of only spaces behave like no filter.
		if (like == null || like.trim().equals("")){
			c = dbHelper.getMessageThreadsWithMessages();
		} else {
			c = dbHelper.getMessageThreadsWithLike(like);
		}
		if (c != null){
			// Value unused; counting here does that work on the loader thread.
			c.getCount();
		}
		return c;
	}

}
