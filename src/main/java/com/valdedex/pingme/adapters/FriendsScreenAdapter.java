/*
 * Binds the rows of a user cursor to a contact list with alphabetical index letters, name and
 * status text and avatars, and filters that list by typed text. mapLetters scans the cursor once
 * and records where each index letter first appears. getView shows a letter only on the row at
 * that recorded position, so the map is rebuilt whenever the cursor is requeried or replaced.
 * getView also starts a one-off background fetch for users with no name, and opens a centered
 * popup with the full-size avatar on tap, which backPressed closes. ContactsFilter runs the
 * database query on the Filter worker thread, and publishResults closes the old cursor and swaps
 * in the new one.
 */
package com.valdedex.pingme.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdedex.pingme.CommonActivity;
import com.valdedex.pingme.R;
import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.cache.CacheManager.TYPE;
import com.valdedex.pingme.common.AvatarItem;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.network.UserGetAsynkTask;
import com.valdedex.pingme.network.utils.CustomAsyncTask;
import com.valdedex.pingme.network.utils.ImageDownloader;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.DBHelper.UserItemCursor;
import com.valdedex.pingme.utils.FacebookAvatarManager;
import com.valdedex.pingme.utils.SpansUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FriendsScreenAdapter extends BaseAdapter implements ListAdapter, Filterable{
	
	public static final int TYPE_ACCOUNT_STATUS_SEPARATOR = 1;
	public static final int TYPE_ACCOUNT = 2;
	public static final int TYPE_SEPARATOR = 3;
	public static final int TYPE_ITEM = 0;
	private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;
	/**
	 * Source of every row; getItem and getView move its position, and ContactsFilter replaces and
	 * closes it.
	 */
	private UserItemCursor userCursor;
	
	private DBHelper dbHelper;
	
	/**
	 * Held weakly so the adapter does not keep the context alive.
	 */
	private WeakReference<Context> contextRef;
	
	/**
	 * Keyed by external user id; an entry means a UserGetAsynkTask was already started for that
	 * user, so rebinding the row does not start another request. Entries are not removed in this
	 * class.
	 */
	private HashMap<Integer, CustomAsyncTask> userGet = new HashMap<Integer, CustomAsyncTask>();
	
	/**
	 * The enlarged-avatar popup from the latest tap, if any; replaced on each tap and closed by
	 * backPressed.
	 */
	private PopupWindow popupWindow;
	/**
	 * Anchor for the popup; its smaller dimension sets the popup size.
	 */
	private View root;
	
	private ContactsFilter filter;
	
	// index letter -> position of the first row starting with that letter
	private HashMap<String, Integer> letterMap = new HashMap<String, Integer>();
	
	/**
	 * The cursor must be a UserItemCursor, or the cast throws; mapLetters runs at once so letters
	 * show on the first bind.
	 */
	public FriendsScreenAdapter(Context context, Cursor cursor, DBHelper dbHelper, View popUPview){
		this.filter = new ContactsFilter();
		this.contextRef = new WeakReference<Context>(context);
		this.userCursor = (UserItemCursor) cursor;
		this.dbHelper = dbHelper;
		this.root = popUPview;
		mapLetters();
	}

	/**
	 * Records only the positions where the letter changes, so it relies on rows being grouped by
	 * letter. With letters A, A, B at positions 0 to 2 the map holds A->0 and B->2; a letter that
	 * reappeared after another group would be overwritten with its later position.
	 */
	private void mapLetters(){
		
		letterMap.clear();
		String lastLetter = null;
		String letter = null;
		DBHelper.UserItemCursor data = userCursor;
		if (data != null){
			int itemsCount = data.getCount();
			data.moveToFirst();
			for (int i=0; i < itemsCount; i++) {
				letter = data.getColIndexLetter();
				if (lastLetter == null || !lastLetter.equals(letter)){
					lastLetter = letter;
					letterMap.put(lastLetter, data.getPosition());
				}
				data.moveToNext();
			}
		}
	}
	
	/**
	 * All rows share one layout, so any recycled convertView fits any position.
	 */
	@Override
	public int getViewTypeCount() {
		return 1;
	}
	
	@Override
	public int getCount() {
		return userCursor.getCount();
	}

	/**
	 * Returns the shared cursor moved to the row, not a copy; any later move changes what the
	 * returned object reads.
	 */
	@Override
	public Object getItem(int location) {
		userCursor.moveToPosition(location);
		return userCursor;
	}

	/**
	 * The id is the position, so ids shift when the filter swaps cursors.
	 */
	@Override
	public long getItemId(int location) {
		return location;
	}
	
	/**
	 * Any exception while binding is printed, and the view is returned as far as it was bound.
	 */
	@Override
	public View getView(final int location, View convertView, ViewGroup parent) {
		
		try{
			
			ViewHolder holder;
			// The holder caches child lookups on the row's tag, so recycled rows skip
			// findViewById.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) contextRef.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.contact_item_layout2, null);
				holder.name = (TextView) convertView.findViewById(R.id.visible_name);
				holder.status = (TextView) convertView.findViewById(R.id.status_text);
				holder.letter = (TextView) convertView.findViewById(R.id.search_letter);
				holder.avatar = (ImageView) convertView.findViewById(R.id.photo_image_view);
				holder.shadow = (ImageView) convertView.findViewById(R.id.top_shadow);
				
				holder.view = convertView.findViewById(R.id.bottom_line);
				
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			String firstName = null, lastName = null;
			
			String extractedName = null;
			
			// If the move fails, extractedName stays null and the row falls back to the
			// unknown-user text below.
			if (userCursor.moveToPosition(location)){

				extractedName = userCursor.getColFirstName();
				if (extractedName == null) {
					extractedName = "";
				}
				
				firstName = extractedName;
				
				// The last name is appended after a space only when present: "Ann" and "Lee" give
				// "Ann Lee", a null last name leaves "Ann". An empty first name with a null last
				// name gives "" and counts as unknown.
				String extractedLastName = userCursor.getColLastName();
				if (extractedLastName != null) {
					extractedName = extractedName + " ";
					extractedName = extractedName + extractedLastName;
					
					lastName = extractedLastName;
				}
			}
			
			AvatarItem avatar = null;
			
			// -1 means no id, so no avatar is looked up.
			long userItemId = userCursor.getColId();
			if (userItemId != -1){
				avatar = dbHelper.getAvatarItemForUserId(userItemId);
			}
			
			// no name known yet: request the user's data from the server once
			if (extractedName == null || "".equals(extractedName.trim())){
				// The placeholder replaces both name parts, so the name span shows it alone.
				extractedName = contextRef.get().getResources().getString(R.string.unknown_user);
				firstName = extractedName;
				lastName = null;
				if (contextRef != null && contextRef.get() instanceof CommonActivity){
					UserItem item = ((CommonActivity)contextRef.get()).getDBHelper().getUserItemWithId(userCursor.getColId());
					if (item != null){
						// Deduplicated through userGet, so each user gets at most one fetch for
						// the life of this adapter, however often the row is rebound.
						if (!userGet.containsKey(item.extUserId)){
							UserGetAsynkTask task = new UserGetAsynkTask(contextRef.get(), ((CommonActivity)contextRef.get()).getDBHelper());
							userGet.put(item.extUserId, task);
							List<UserItem> ids = new ArrayList<UserItem>();
							ids.add(item);
							task.execute(ids);
						}
					}
				}
			}
		
			SpansUtil.applyVisibleNameSpan(contextRef.get(), firstName, lastName, holder.name);
			
			String status = userCursor.getColStatus();
			SpansUtil.applySpan(contextRef.get(), status, holder.status);
			
			Integer charPosition = null;
			
			String letter = userCursor.getColIndexLetter();
			
			if (letter != null){
				charPosition = letterMap.get(letter);
			}
			
			// show the index letter only on the first row of its group
			if (letter != null && charPosition != null && charPosition == location){
				holder.letter.setVisibility(View.VISIBLE);
				holder.shadow.setVisibility(View.VISIBLE);
				holder.letter.setText(letter);
			}else{
				holder.letter.setVisibility(View.INVISIBLE);
				holder.shadow.setVisibility(View.INVISIBLE);
			}
			
			// The default drawable goes in first, so a recycled view does not keep the previous
			// row's image while the real one loads.
			if (contextRef != null && contextRef.get() != null){
				Drawable mask = contextRef.get().getResources().getDrawable(R.drawable.avatar);
				holder.avatar.setImageDrawable(mask);
				// The listener reads the tag at click time, so a recycled view opens the avatar of
				// its current row.
				holder.avatar.setTag(avatar);
				holder.avatar.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						
						// Rows without an avatar record do nothing on tap.
						AvatarItem item = (AvatarItem)view.getTag();
						if (item != null){
							
							if (contextRef != null && contextRef.get() != null){
								
								RelativeLayout container = new RelativeLayout(contextRef.get());
								ImageView image = new ImageView(contextRef.get());
								Drawable mask = contextRef.get().getResources().getDrawable(R.drawable.avatar);
								image.setImageDrawable(mask);
								setAvatarOriginal(image, (AvatarItem)view.getTag());
								
								// a popup still showing is closed before the new one
								backPressed();
								popupWindow = new PopupWindow(image);

								// The popup is a square with side equal to root's smaller
								// dimension minus 20 pixels; a 720x1280 root gives a 700x700
								// popup.
								int windowHeigth = root.getWidth();
								int windowWidth = root.getHeight();
								
								int result = windowHeigth;
								
								if (windowWidth < windowHeigth){
									result = windowWidth;
								}
								
								popupWindow.setHeight(result-20);
								popupWindow.setWidth(result-20);
								popupWindow.showAtLocation(root, Gravity.CENTER, 0, 0);
								popupWindow.setTouchable(true);
								popupWindow.setOutsideTouchable(false);
								
								
								// Tapping the enlarged image dismisses the popup.
								image.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View view) {
										popupWindow.dismiss();
									}
								});
							}
							
						}
					}
				});
			}else{
				holder.avatar.setImageDrawable(null);
			}
			
			// The stored avatar is used unless the row's Facebook flag is 1. Otherwise the
			// Facebook picture is loaded when an id exists; with neither, the default drawable
			// stays.
			if (avatar != null && userCursor.getColUseFbAvatar() != 1){
			
				setAvatar(holder.avatar, avatar);
				
			}else{
			
				if (userCursor.getColFBId() != null){
					FacebookAvatarManager.getInstance().loadAvatar(holder.avatar, userCursor.getColFBId());
				}
				
			}
			
			// isLast refers to the position set at the start of this bind, so only the final row
			// shows the bottom line.
			if (userCursor.isLast()){
				
				holder.view.setVisibility(View.VISIBLE);
			} else {
				holder.view.setVisibility(View.GONE);
			}
			
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return convertView;
	}

	/**
	 * Returns true only when a showing popup was dismissed, so the caller can consume the back
	 * press in that case alone.
	 */
	public boolean backPressed() {
		
		boolean result = false;
		
		if (popupWindow != null && popupWindow.isShowing()){
			popupWindow.dismiss();
			result = true;
		}
		
		return result;
	}
	public static class ViewHolder {
		public TextView name;
		public TextView status;
		public TextView letter;
		public ImageView avatar;
		public ImageView shadow;
		public View view;
	}

	/**
	 * Requeries the current cursor and rebuilds letterMap before notifying, so letter headers
	 * match the refreshed rows; a null or closed cursor is only notified.
	 */
	@Override
	public void notifyDataSetChanged() {
		
		if (userCursor != null && !userCursor.isClosed()){
			userCursor.requery();
			mapLetters();
		}
		
		super.notifyDataSetChanged();
	}
	
	/**
	 * Shows the cached "_2x" image for the avatar id, or starts its download. The external user id
	 * handed to the downloader comes from the avatar's user, or from the current main user when
	 * the avatar has no user id or that user is not found. Without an avatar id the image view is
	 * left unchanged.
	 */
	protected void setAvatar(ImageView imageView, AvatarItem avatarItem){
		
		String extAvatarId = null;
		
		long userItemId = -1;
		if (avatarItem != null){
			extAvatarId = avatarItem.extAvatarId;
			userItemId = avatarItem.userItemId;
		}
		
		UserItem userItem = null;
		if (userItemId != -1){
			userItem = dbHelper.getUserItemWithId(userItemId);
		}
		
		long extUserId = -1;
		
		if (userItem != null){
			extUserId = userItem.extUserId;
		}else{
			MainUserItem currentUser = dbHelper.getCurrentMainUser();
			extUserId = currentUser.extUserId;
		}
		
		if (extAvatarId != null){

			Bitmap avatar = CacheManager.loadBitmap(extAvatarId + "_2x", TYPE.AVATARS);
			if (avatar != null) {
				imageView.setImageBitmap(avatar);
			} else {
				if (contextRef != null && contextRef.get() != null){
					ImageDownloader downloader = new ImageDownloader();
					downloader.download(extAvatarId + "_2x", imageView, avatarItem.extBucketId, String.valueOf(extUserId), avatarItem, contextRef.get(), true);
				}
			}
		}
	}
	
	/**
	 * Same lookup as setAvatar, but for the "_full" image, and only when the avatar's user exists
	 * and is not flagged for Facebook; a flagged user gets the Facebook picture instead.
	 */
	protected void setAvatarOriginal(ImageView imageView, AvatarItem avatarItem){
		
		String extAvatarId = null;
		
		long userItemId = -1;
		if (avatarItem != null){
			extAvatarId = avatarItem.extAvatarId;
			userItemId = avatarItem.userItemId;
		}
		
		UserItem userItem = null;
		if (userItemId != -1){
			userItem = dbHelper.getUserItemWithId(userItemId);
		}
		
		long extUserId = -1;
		
		if (userItem != null){
			extUserId = userItem.extUserId;
		}else{
			MainUserItem currentUser = dbHelper.getCurrentMainUser();
			extUserId = currentUser.extUserId;
		}
		
		if (extAvatarId != null && userItem != null && !userItem.useFbAvatar){

			Bitmap avatar = CacheManager.loadBitmap(extAvatarId + "_full", TYPE.AVATARS);
			if (avatar != null) {
				imageView.setImageBitmap(avatar);
			} else {
				
				// show the cached preview while the full-size image downloads
				Bitmap avatarPrev = CacheManager.loadBitmap(extAvatarId + "_2x", TYPE.AVATARS);
				
				if (avatarPrev != null){
					imageView.setImageBitmap(avatarPrev);
				}
				
				if (contextRef != null && contextRef.get() != null){
					ImageDownloader downloader = new ImageDownloader();
					downloader.download(extAvatarId + "_full", imageView, avatarItem.extBucketId, String.valueOf(extUserId), avatarItem, contextRef.get(), false);
				}
			}
		}else if (userItem != null && userItem.useFbAvatar){
			FacebookAvatarManager.getInstance().loadAvatar(imageView, userItem.fbId);
		}
	}

	@Override
	public Filter getFilter() {
		return filter;
	}

	/**
	 * A null or empty constraint returns all visible users, and any other text goes to the LIKE
	 * query. count is set to 1 only as a marker; the rows live in the returned cursor.
	 */
	public class ContactsFilter extends Filter{

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			
			if (constraint == null){
				constraint = "";
			}
	
			UserItemCursor result = null;
			
			if (constraint.equals("")){
				result = (UserItemCursor) dbHelper.getVisibleUsersCursor();
			}else{
				result = dbHelper.getVisibleUserItemsWithLike((String)constraint);
			}
			
			FilterResults res;
			
			if (result != null){
				res = new FilterResults();
				res.count = 1;
				res.values = result;
			}else{
				res = null;
			}
			
			return res;
		}
	
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			
			// The old cursor is closed before the swap so it is not left open.
			// notifyDataSetChanged requeries the new cursor and rebuilds letterMap, and mapLetters
			// then runs once more over the same rows.
			if (results.values != null){
				
				userCursor.close();
				
				userCursor = (UserItemCursor) results.values;
				
				FriendsScreenAdapter.this.notifyDataSetChanged();
				
				mapLetters();
			}
		}

	}
}
