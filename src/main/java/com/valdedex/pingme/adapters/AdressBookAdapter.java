/*
 * A cursor-backed contact list with alphabetic section headers. mapLetters scans the cursor once
 * and records where each search letter first appears. bindView shows a row's letter header and
 * shadow only when the row sits at that recorded position. Filtering queries a fresh people cursor
 * through ContactsBase and swaps it in. notifyDataSetChanged rebuilds the letter map before
 * notifying, so headers follow the current cursor. Each row starts with the default avatar and
 * then loads its photo through ImageDownloader.
 */
package com.valdedex.pingme.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valdedex.pingme.PingMeApplication;
import com.valdedex.pingme.R;
import com.valdedex.pingme.network.utils.CustomAsyncTask;
import com.valdedex.pingme.network.utils.ImageDownloader;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.SpansUtil;
import com.valdedex.pingme.utils.contacts.ContactsBase;

import java.util.HashMap;

public class AdressBookAdapter extends CursorAdapter implements Filterable {

	public static final int TYPE_ITEM = 0;
	public static final int TYPE_ACCOUNT_STATUS_SEPARATOR = 1;
	public static final int TYPE_ACCOUNT = 2;
	public static final int TYPE_SEPARATOR = 3;
	private static final int TYPE_MAX_COUNT = 4;

	private HashMap<Integer, CustomAsyncTask> userGet = new HashMap<Integer, CustomAsyncTask>();
	private DBHelper dbHelper;
	/**
	 * One static Contact is overwritten on every bindView, so its fields are valid only within a
	 * single bind call.
	 */
	private static ContactsBase.Contact contact = new ContactsBase.Contact();
	private View root;
	private PopupWindow popupWindow;
	private ContactsFilter filter = new ContactsFilter();
	/**
	 * Maps each search letter to the cursor position of its first row.
	 */
	private HashMap<String, Integer> letterMap = new HashMap<String, Integer>();

	public class ViewHolder {
		public TextView name;
		public TextView status;
		public TextView letter;
		public ImageView avatar;
		public ImageView shadow;
		public View view;
	}

	public AdressBookAdapter(Context context, Cursor c) {
		super(context, c);
		mapLetters(context);
	}

	public AdressBookAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		mapLetters(context);
	}

	public AdressBookAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		mapLetters(context);
	}

	/**
	 * Returns the row's _id column as a String, or null when there is no cursor. The cursor's
	 * previous position is restored, so calling this during binding does not move the row being
	 * bound.
	 */
	@Override
	public String getItem(int position) {
		String result = null;
		Cursor cursor = getCursor();
		if (cursor == null) {
			result = null;
		} else {
			int oldPosition = cursor.getPosition();
			cursor.moveToPosition(position);
			result = cursor.getString(cursor.getColumnIndex("_id"));
			cursor.moveToPosition(oldPosition);
		}
		return result;
	}

	// Remembers the cursor position where each search letter first appears
	private void mapLetters(Context context) {
		// Cleared first so that letters from a previous cursor do not keep stale positions.
		letterMap.clear();
		String curLetter = null;
		if (getCursor() == null)
			return;
		int n = getCursor().getCount();
		// Afterwards the cursor is left past the last row. CursorAdapter moves to each row's
		// position itself before calling bindView.
		getCursor().moveToFirst();
		for (int i = 0; i < n; i++) {
			String letter = ContactsBase.getInstance(context).getSearchLetter(getCursor(), context);
			// A position is recorded only when the letter changes, so the list must be sorted for
			// each letter's rows to be contiguous. For letters A, A, B the map is A→0, B→2. A
			// letter that appears again later is overwritten with the later position.
			if (curLetter == null || !curLetter.equals(letter)) {
				curLetter = letter;
				letterMap.put(curLetter, getCursor().getPosition());
			}
			getCursor().moveToNext();
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.contact_item_layout2, null);

		TextView status = (TextView) view.findViewById(R.id.status_text);
		// The status line is hidden for every address book row.
		if (status != null)
			status.setVisibility(View.GONE);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
			ContactsBase.getInstance(context).getFullInfoUserItemFromContactList(cursor, context, contact);

			TextView visibleName = (TextView) view.findViewById(R.id.visible_name);
			TextView letter = (TextView) view.findViewById(R.id.search_letter);
			ImageView avatar = (ImageView) view.findViewById(R.id.photo_image_view);
			ImageView shadow = (ImageView) view.findViewById(R.id.top_shadow);
			View bottomLine = view.findViewById(R.id.bottom_line);

			// Null name fields become "" so the equals and trim calls below cannot throw.
			if (contact.firstName == null)
				contact.firstName = "";
			if (contact.lastName == null)
				contact.lastName = "";
			if (contact.displayName == null)
				contact.displayName = "";

			if (contact.firstName.equals("") && contact.lastName.equals(""))
				visibleName.setText(contact.displayName);
			else
				SpansUtil.applyVisibleNameSpan(context, contact.firstName, contact.lastName, visibleName);

			// "#" is used when displayName is empty or only whitespace. Otherwise the letter is
			// its first character in upper case, so "anna" gives "A".
			String actualLetter = "#";

			if (contact.displayName.equals("") == false && contact.displayName.trim().length() > 0){
				actualLetter = contact.displayName.toUpperCase().substring(0, 1);
			}

			// -1 never equals a valid cursor position, so a letter missing from the map gets no
			// header.
			int position = -1;
			if (letterMap != null && letterMap.get(actualLetter) != null)
				position = letterMap.get(actualLetter);

			if (position == cursor.getPosition()) {
				letter.setVisibility(View.VISIBLE);
				shadow.setVisibility(View.VISIBLE);
				letter.setText(actualLetter);
			} else {
				letter.setVisibility(View.INVISIBLE);
				shadow.setVisibility(View.INVISIBLE);
			}

			// The default avatar is set before the asynchronous load because row views are
			// recycled and could still show another contact's photo.
			Drawable avatarDrawable = context.getResources().getDrawable(R.drawable.avatar);
			avatar.setImageDrawable(avatarDrawable);

			if (contact.photoPath != null) {
				setAvatar(context, avatar, contact.photoPath);
			}

			// The bottom divider is drawn only under the final row.
			if (cursor.isLast())
				bottomLine.setVisibility(View.VISIBLE);
			else
				bottomLine.setVisibility(View.GONE);
	}

	@Override
	public void notifyDataSetChanged() {
		// Uses the application context because this override receives none.
		Context context = PingMeApplication.getApplication().getApplicationContext();
		mapLetters(context);
		super.notifyDataSetChanged();
	}

	protected void setAvatar(Context context, ImageView imageView, Uri path) {
		if (path != null) {
			ImageDownloader desc = new ImageDownloader();
			desc.downloadUri(path, imageView, context);
		}
	}

	@Override
	public Filter getFilter() {
		return filter;
	}

	public class ContactsFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// The cast requires the constraint to be a String; null searches with "".
			String filter = constraint == null ? "" : (String) constraint;
			Context context = PingMeApplication.getApplication().getApplicationContext();

			Cursor cursor = ContactsBase.getInstance(context).getPeopleCursor(context.getContentResolver(), filter);
			if (cursor != null) {
				FilterResults filterResults = new FilterResults();
				// count is set to 1 to mark a non-empty result; the new cursor itself travels in
				// values.
				filterResults.count = 1;
				filterResults.values = cursor;
				return filterResults;
			}
			return null;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// A null result, which means no cursor came back, leaves the current list unchanged.
			// changeCursor closes the old cursor, and notifyDataSetChanged then rebuilds the
			// letter map for the new one.
			if (results != null && results.values != null) {
				changeCursor((Cursor) results.values);
				notifyDataSetChanged();
			}
		}

	}

}
