/*
 * Adapts a cursor of contacts into a list with letter separator rows interleaved. reInitPositions
 * walks the user cursor once and, for each user whose id is in ids, records a list position for a
 * separator just before that user, shifted by the separators already placed. getIndex,
 * getAdditional and getItemViewType use those positions to tell separator rows from user rows and
 * to map a list position back to a user cursor row. getView then binds names, statuses or the
 * letter from searchLetterCursor. notifyDataSetChanged requeries the user cursor and rebuilds the
 * positions before redrawing.
 */
package com.valdedex.pingme.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.valdedex.pingme.CommonActivity;
import com.valdedex.pingme.R;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.MainUserStatusItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.network.UserGetAsynkTask;
import com.valdedex.pingme.utils.DBHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class ContactsScreenAdapter extends BaseAdapter implements ListAdapter {

	// type constants
	public final static int TYPE_ITEM = 0;
	public final static int TYPE_ACCOUNT_STATUS_SEPARATOR = 1;
	public final static int TYPE_ACCOUNT = 2;
	public final static int TYPE_SEPARATOR = 3;

	/**
	 * Tasks started to fetch users whose names are blank, keyed by external user id so each id is
	 * requested at most once. Entries are not removed here.
	 */
	private HashMap<Integer, AsyncTask> userGet = new HashMap<Integer, AsyncTask>();

	private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

	private WeakReference<Context> contextRef;
	private Cursor userCursor;
	private Cursor searchLetterCursor;
	private ArrayList<Integer> letterPositions;
	private MainUserItem mainUser;
	private MainUserStatusItem mainUserStatus;
	private ArrayList<Long> ids;
	private final String myStatusText;
	/**
	 * Offset subtracted from every list position before lookups. At 0, list positions and
	 * separator-shifted positions coincide.
	 */
	private static final int MIN_SIZE_OF_LIST = 0;

	public ContactsScreenAdapter(Context context, Cursor userCursor, Cursor searchLetterCursor, ArrayList<Long> ids, MainUserItem mainUser, MainUserStatusItem mainUserStatus) {
		this.contextRef = new WeakReference<Context>(context);
		this.mainUser = mainUser;
		this.mainUserStatus = mainUserStatus;
		this.userCursor = userCursor;
		this.searchLetterCursor = searchLetterCursor;
		myStatusText = context.getString(R.string.my_status_text);
		this.ids = ids;
		reInitPositions();
	}

	// Computes list positions of the letter separators, placed before each user whose id is in ids
	private void reInitPositions() {
		if (searchLetterCursor != null && searchLetterCursor.getCount() > 0) {
			int size = searchLetterCursor.getCount();
			letterPositions = new ArrayList<Integer>(size);
			// Counts separators already inserted. Example: if the users at cursor rows 0 and 3 are
			// in ids, separators land at positions 0 and 4 (3 + 1), so the list reads separator,
			// row 0, row 1, row 2, separator, row 3.
			int additional = 0;
			userCursor.moveToFirst();
			while (!userCursor.isAfterLast()) {
				long id = userCursor.getInt(userCursor.getColumnIndex("_id"));
				// ids holds Long values, so the id is widened to long and boxed as a Long, which
				// lets contains find a match.
				if (ids.contains(id)) {
					letterPositions.add((userCursor.getPosition() + additional));
					additional++;
				}
				userCursor.moveToNext();
			}
		}
	}

	public void setMainUser(MainUserItem mainUser) {
		this.mainUser = mainUser;
	}

	public void setMainUserStatus(MainUserStatusItem mainUserStatus) {
		this.mainUserStatus = mainUserStatus;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	@Override
	public int getCount() {
		int size = 0;
		if (userCursor != null) {
			size += userCursor.getCount();
		}
		if (searchLetterCursor != null) {
			size += searchLetterCursor.getCount();
		}
		return size;
	}

	@Override
	public boolean isEnabled(int position) {
		// A position is a separator exactly when it equals the entry getIndex found. When nothing
		// matches, getIndex returns 0, whose entry then differs from the position (position 2 with
		// [0, 4]), so the row counts as a user row.
		int index = getIndex(position - MIN_SIZE_OF_LIST);
		return letterPositions.get(index) != position - MIN_SIZE_OF_LIST;
	}

	@Override
	public int getItemViewType(int position) {
		int index = getIndex(position - MIN_SIZE_OF_LIST);
		return letterPositions.get(index) == position - MIN_SIZE_OF_LIST ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public Object getItem(int position) {
		int index = getIndex(position - MIN_SIZE_OF_LIST);
		Object o;
		if (letterPositions.get(index) == position - MIN_SIZE_OF_LIST) {
			o = "stub";
		} else {
			// Subtracting the separators before this position gives the cursor row, so position 5
			// with [0, 4] maps to row 3. The cursor itself is returned, positioned there, so a
			// caller must read it before anything moves it again.
			int cursorPosition = position - MIN_SIZE_OF_LIST - getAdditional(position - MIN_SIZE_OF_LIST);
			userCursor.moveToPosition(cursorPosition);
			return userCursor;
		}
		return o;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		int type = getItemViewType(position);
		if (convertView == null) {
			// Each type inflates its own layout. The list only hands back recycled views of the
			// same type, so the tag cast in the else branch matches the layout.
			LayoutInflater inflater = (LayoutInflater) contextRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			holder = new ViewHolder();
			switch (type) {
				case TYPE_ITEM:
				case TYPE_ACCOUNT:
					convertView = inflater.inflate(R.layout.contact_item_layout, null);
					holder.name = (TextView) convertView.findViewById(R.id.contact_name_text_view);
					holder.status = (TextView) convertView.findViewById(R.id.contact_status_text_view);
					break;
				case TYPE_ACCOUNT_STATUS_SEPARATOR:
					convertView = inflater.inflate(R.layout.main_user_list_separator, null);
					holder.name = (TextView) convertView.findViewById(R.id.separator_text);
					break;
				case TYPE_SEPARATOR:
					convertView = inflater.inflate(R.layout.contacts_list_separator, null);
					holder.name = (TextView) convertView.findViewById(R.id.separator_text);
					break;
			}
			if (convertView != null) {
				convertView.setTag(holder);
			}
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		switch (type) {
			case TYPE_ITEM: {
				String name = null;
				int additional = getAdditional(position - MIN_SIZE_OF_LIST);
				if (userCursor.moveToPosition(position - MIN_SIZE_OF_LIST - additional)) {
					String lName = ((DBHelper.UserItemCursor) userCursor).getColFirstName();
					// A missing first name becomes empty so the last name can still be appended;
					// null and "Doe" give " Doe", which is not blank after trimming.
					if (lName == null) {
						lName = "";
					}
					name = lName;
					lName = ((DBHelper.UserItemCursor) userCursor).getColLastName();
					if (lName != null) {
						name += " ";
						name += lName;
					}
				}
				// A blank result shows a placeholder. When the context is a CommonActivity and the
				// database has the user, one fetch task is started for that user's external id.
				if (name == null || "".equals(name.trim())) {
					name = "Unknown User";
					if (contextRef != null && contextRef.get() instanceof CommonActivity) {
						UserItem userItem = ((CommonActivity) contextRef.get()).getDBHelper().getUserItemWithId(((DBHelper.UserItemCursor) userCursor).getColId());
						if (userItem != null && !userGet.containsKey(userItem.extUserId)) {
							UserGetAsynkTask userGetAsynkTask = new UserGetAsynkTask(contextRef.get(), ((CommonActivity) contextRef.get()).getDBHelper());
							userGet.put(userItem.extUserId, userGetAsynkTask);
							ArrayList<UserItem> userItems = new ArrayList<UserItem>();
							userItems.add(userItem);
							userGetAsynkTask.execute(userItems);
						}
					}
				}
				holder.name.setText(name);
				holder.status.setText(((DBHelper.UserItemCursor) userCursor).getColStatus());

				break;
			}
			case TYPE_ACCOUNT_STATUS_SEPARATOR: {
				holder.name.setText(myStatusText);
				break;
			}
			case TYPE_ACCOUNT: {
				String name = null;
				if (mainUser != null) {
					// The account row puts the last name before the first name, the reverse of
					// user rows.
					if (mainUser.lastName != null) {
						name = mainUser.lastName + " ";
					}
					if (mainUser.firstName != null) {
						name = (name != null ? name : "") + mainUser.firstName;
					}
				}
				if (name == null || "".equals(name.trim())) {
					name = "Unknown User";
				}
				holder.name.setText(name);
				if (mainUserStatus != null) {
					holder.status.setText(mainUserStatus.text);
				} else {
					holder.status.setText(null);
				}
				break;
			}
			case TYPE_SEPARATOR: {
				// getIndex gives the separator's index in letterPositions, which is also its row
				// in searchLetterCursor.
				searchLetterCursor.moveToPosition(getIndex(position - MIN_SIZE_OF_LIST));
				String name = searchLetterCursor.getString(searchLetterCursor.getColumnIndex("index_letter"));
				holder.name.setText(name);
			}
		}
		return convertView;
	}

	// Number of separators placed before the given list position
	private int getAdditional(int position) {
		// Shortcut for a single separator. It gives the same count as the loop, which stops at the
		// first separator at or after the position because letterPositions is built in ascending
		// order.
		if (letterPositions.size() == 1 && letterPositions.get(0) < position) {
			return 1;
		}
		int additional = 0;
		for (int pos : letterPositions) {
			if (pos >= position) {
				break;
			}
			additional++;
		}
		return additional;
	}

	/**
	 * Returns the index of the separator at the position, or 0 when there is none. Callers compare
	 * that entry with the position to tell the two cases apart.
	 */
	private int getIndex(int position) {
		int index = -1;
		for (int i = 0, n = letterPositions.size(); i < n; i++) {
			if (letterPositions.get(i) == position) {
				index = i;
				break;
			}
		}
		if (index == -1) {
			index = 0;
		}
		return index;
	}

	public static class ViewHolder {
		public TextView name;
		public TextView status;
	}

	@Override
	public void notifyDataSetChanged() {
		// The requery refreshes the user rows. The separator positions are rebuilt before the
		// super call so that redrawn rows use the new layout.
		userCursor.requery();
		reInitPositions();
		super.notifyDataSetChanged();
	}
}
