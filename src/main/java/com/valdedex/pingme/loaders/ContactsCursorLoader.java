/*
 * Background loader that fetches the people cursor from the ContactsBase singleton, passing the
 * optional filter text in like, which only the three-argument constructor sets.
 */
package com.valdedex.pingme.loaders;

import android.content.Context;
import android.database.Cursor;

import com.valdedex.pingme.PingMeApplication;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.contacts.ContactsBase;

public class ContactsCursorLoader extends CustomCursorLoader {

	public ContactsCursorLoader(Context context, DBHelper _dbHelper) {
		super(context, _dbHelper);
	}
	
	public ContactsCursorLoader(Context context, DBHelper _dbHelper, String like) {
		super(context, _dbHelper);
		this.like = like;
	}
	
	@Override
	public Cursor loadInBackground() {
		// Both lookups use the application context, not the loader's own.
		ContactsBase cb = ContactsBase.getInstance(PingMeApplication.getApplication().getApplicationContext());
		Cursor c = cb.getPeopleCursor(PingMeApplication.getApplication().getApplicationContext().getContentResolver(), like);
		if (c != null){
			// The count is thrown away; asking for it here makes the rows get counted on the
			// loader thread before the cursor is delivered.
			c.getCount();
		}
		return c;
	}

}
