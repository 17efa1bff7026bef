/*
 * Background loader for news items that reads two display preferences and asks DBHelper for a
 * cursor that honours them.
 */
package com.valdedex.pingme.loaders;

import android.content.Context;
import android.database.Cursor;

import com.valdedex.pingme.PingMeApplication;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.SharedPreferencesHelper;

public class NewsCursorLoader extends CustomCursorLoader {

	public NewsCursorLoader(Context context, DBHelper _dbHelper) {
		super(context, _dbHelper);
	}
	
	@Override
	public Cursor loadInBackground() {
		Context context = PingMeApplication.getApplication().getApplicationContext();
		// Both preferences default to true, so status and avatar change news shows until the user
		// turns it off.
		boolean showNewsName = SharedPreferencesHelper.getInstance(context).getPreferences().getBoolean("show_status_changes", true);
		boolean showNewsPhoto = SharedPreferencesHelper.getInstance(context).getPreferences().getBoolean("show_avatar_changes", true);
		// The photo flag is passed first and the name flag second, the reverse of the order they
		// are read.
		DBHelper.NewsItemCursor c = dbHelper.getNewsCursor(showNewsPhoto, showNewsName);
		if (c != null){
			c.getCount();
		}
		return c;
	}

}
