/*
 * Fills news rows from a news cursor: the date, an unread badge, and, depending on the row type,
 * name, content and info texts plus an avatar. CursorAdapter calls newView to inflate a row and
 * bindView to fill it. bindView first resets the avatar and all three texts so a recycled row
 * keeps nothing from its last use, then branches on the type column. Link rows read their texts
 * and image link straight from columns. The user-based types parse a local user id from the
 * content column and look it up through DBHelper, and rows whose user is not found keep the blank
 * texts. Avatars come from the cache, from a download sized 60, or from Facebook when the user is
 * flagged for it.
 */
package com.valdedex.pingme.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdedex.pingme.R;
import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.cache.CacheManager.TYPE;
import com.valdedex.pingme.common.AvatarItem;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.NewsItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.network.utils.ImageDownloader;
import com.valdedex.pingme.ui.views.FixedSizeImageView;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.DBHelper.NewsItemCursor;
import com.valdedex.pingme.utils.DateHelper;
import com.valdedex.pingme.utils.FacebookAvatarManager;
import com.valdedex.pingme.utils.Logger;
import com.valdedex.pingme.utils.SpansUtil;

import java.util.Date;

public class NewsScreenAdapter extends CursorAdapter{

	private DBHelper dbHelper;
	private LayoutInflater inflater;

	/**
	 * Leaves dbHelper unset; only the four-argument constructor supplies the helper that the
	 * user-based row types and the AvatarItem form of setAvatar read.
	 */
	public NewsScreenAdapter(Context context, Cursor c) {
		super(context, c);
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * b is passed to CursorAdapter as its autoRequery flag.
	 */
	public NewsScreenAdapter(Context context, Cursor c, boolean b, DBHelper helper) {
		super(context, c, b);
		this.dbHelper = helper;
		inflater = LayoutInflater.from(context);
	}
		
	/**
	 * Inflates with the parent for layout params but without attaching; CursorAdapter then calls
	 * bindView on the result.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
		return inflater.inflate(R.layout.news_item_layout, viewGroup, false);
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		// The cursor must be a NewsItemCursor; each column read casts it.
		int type = ((NewsItemCursor)cursor).getColType();
		String date = ((NewsItemCursor)cursor).getColDate();
		
		TextView newsText = (TextView)view.findViewById(R.id.news_name);
		TextView newsInfoText = (TextView)view.findViewById(R.id.news_text);
		TextView newsContentText = (TextView)view.findViewById(R.id.news_content);
		
		// A missing or unparseable date shows a single space instead of the previous row's date.
		Date dateNews = DateHelper.getDate(date);
		
		if (dateNews != null){
			TextView newsDate = (TextView)view.findViewById(R.id.date_text_view);
			newsDate.setText(DateHelper.getFormattedDate(dateNews, DateFormat.getTimeFormat(context), true));
		}else{
			TextView newsDate = (TextView)view.findViewById(R.id.date_text_view);
			newsDate.setText(" ");
		}
		
		TextView unreadView = (TextView)view.findViewById(R.id.unread_badge);
		unreadView.setText("!");
		
		// Any non-zero unread value shows the badge; INVISIBLE keeps its space, so the row layout
		// does not shift.
		if (((NewsItemCursor)cursor).getColUnread() != 0){
			unreadView.setVisibility(View.VISIBLE);
		}else{
			unreadView.setVisibility(View.INVISIBLE);
		}
		
		FixedSizeImageView avatar = (FixedSizeImageView)view.findViewById(R.id.photo_image_view);
		// Reset before the type branches, so unmatched types and unknown users show the default
		// avatar and empty texts.
		avatar.setImageResource(R.drawable.avatar);
		newsText.setText("");
		newsContentText.setText("");
		newsInfoText.setText("");
		
		// type 2 carries its own texts and an image link; types 1, 4 and 3 store a user id in the content column
		if (type == NewsItem.OPEN_LINK){
			
			String by = ((NewsItemCursor)cursor).getColBy();
			if (by == null){
				by = "";
			}
			
			newsText.setText(by);
			
			String title = ((NewsItemCursor)cursor).getColTitle();
			
			if (title == null){
				title = "";
			}
			
			newsContentText.setText(title);
			
			// The footer prefers the footer column, then the text column, then an empty string.
			String footerVal = ((NewsItemCursor)cursor).getColFooterVal();
					
			if (footerVal == null){
				footerVal = ((NewsItemCursor)cursor).getColText();
				
				if (footerVal == null){
					footerVal = "";
				}
			}
			
			newsInfoText.setText(footerVal);
								
			String avatarUrl = ((NewsItemCursor)cursor).getColAlink();
			
			if (avatarUrl != null){
				
				setAvatar(avatar, avatarUrl, context);
				
			}
			
			
		}else if (type == NewsItem.SEND_MESSAGE){
			
			long userItemId = -1;
			
			String content = ((NewsItemCursor)cursor).getColContent();
				
			try{
				// Null or non-numeric content leaves userItemId at -1, which is still passed to
				// getUserItemWithId.
				userItemId = Long.parseLong(content);
			}catch(Exception e){
				Logger.info(this, "" + e.getMessage());
			}
			
			UserItem userItem = dbHelper.getUserItemWithId(userItemId);
			
			if (userItem != null){
				
				String name = userItem.getVisibleName();
				
				newsText.setText(name);
				
				newsContentText.setText(context.getResources().getString(R.string.joined_pingme));
				
				// The info line falls back to the last name when the first name is null or empty;
				// first "" and last "Lee" use "Lee".
				String visibleName = userItem.firstName;
				
				if (visibleName == null || visibleName.equals("")){
					visibleName = userItem.lastName;
				}
				
				String info = context.getResources().getString(R.string.news_send_word) + " " + 
						visibleName + " " + context.getResources().getString(R.string.news_message_word);
				
				newsInfoText.setText(info);
				
				AvatarItem item = dbHelper.getAvatarItemForUserId(userItem._id);
				
				// The stored avatar is used unless the user is flagged for Facebook. Otherwise the
				// Facebook picture is loaded when an id exists; with neither, the default stays.
				if (item != null && !userItem.useFbAvatar){

					setAvatar(avatar, item, context);
					
				}else{
				
					if (userItem != null && userItem.fbId != null){
						FacebookAvatarManager.getInstance().loadAvatar(avatar, userItem.fbId);
					}
					
				}
				
			}
			
			
			
		}else if (type == NewsItem.SHOW_PROFILE_STATUS){	
			
			long userItemId = -1;
			
			String content = ((NewsItemCursor)cursor).getColContent();
				
			try{
				userItemId = Long.parseLong(content);
			}catch(Exception e){
				Logger.info(this, "" + e.getMessage());
			}
			UserItem userItem = dbHelper.getUserItemWithId(userItemId);
			
			StringBuilder details = new StringBuilder();
			
			if (userItem != null){
				
				details.append(userItem.getVisibleName());

				String title = ((NewsItemCursor)cursor).getColTitle();
				
				if (title == null){
					title = "";
				}
				
				// Only this type applies spans to the title; the other branches set plain text.
				SpansUtil.applySpan(context, title, newsContentText);
				
				newsText.setText(details);
										
				String visibleName = userItem.firstName;
				
				if (visibleName == null || visibleName.equals("")){
					visibleName = userItem.lastName;
				}
				
				String info = context.getResources().getString(R.string.news_view_word) + " " + 
						visibleName + context.getResources().getString(R.string.apostrof) + " " + context.getResources().getString(R.string.news_profile_word);
				
				newsInfoText.setText(info);
				
				AvatarItem item = dbHelper.getAvatarItemForUserId(userItem._id);
				
				if (item != null && !userItem.useFbAvatar){
	
					setAvatar(avatar, item, context);
					
				}else{
				
					if (userItem != null && userItem.fbId != null){
						FacebookAvatarManager.getInstance().loadAvatar(avatar, userItem.fbId);
					}
					
				}
			}
		}else if (type == NewsItem.SHOW_PROFILE_AVATAR){		
			
			long userItemId = -1;
			
			String content = ((NewsItemCursor)cursor).getColContent();
				
			try{
				userItemId = Long.parseLong(content);
			}catch(Exception e){
				Logger.info(this, "" + e.getMessage());
			}
			
			UserItem userItem = dbHelper.getUserItemWithId(userItemId);
			
			StringBuilder details = new StringBuilder();
			
			if (userItem != null){
				
				details.append(userItem.getVisibleName());
				
				newsText.setText(details);
				
				newsContentText.setText(context.getResources().getString(R.string.has_changed_avatar));
				
				String visibleName = userItem.firstName;
				
				if (visibleName == null || visibleName.equals("")){
					visibleName = userItem.lastName;
				}
				
				String info = context.getResources().getString(R.string.news_view_word) + " " + 
						visibleName + context.getResources().getString(R.string.apostrof) + " " + context.getResources().getString(R.string.news_profile_word);
				
				newsInfoText.setText(info);
				
				AvatarItem item = dbHelper.getAvatarItemForUserId(userItem._id);
				
				if (item != null && !userItem.useFbAvatar){
					
					setAvatar(avatar, item, context);
					
				}else{
					
					if (userItem != null && userItem.fbId != null){
						avatar.setTag(null);
						FacebookAvatarManager.getInstance().loadAvatar(avatar, userItem.fbId);
					}
					
				}
			}
		}
		
		// Only the cursor's final row shows the bottom shadow, and every other row hides it,
		// because views are recycled.
		if (cursor.isLast()){
			View lastShadow = view.findViewById(R.id.last_element_bottom_shadow);
			lastShadow.setVisibility(View.VISIBLE);
		}else{
			View lastShadow = view.findViewById(R.id.last_element_bottom_shadow);
			lastShadow.setVisibility(View.GONE);
		}
		
	}

	/**
	 * On a cache hit the "_2x" bitmap is shown and the view's tag cleared. On a miss a downloader
	 * sized 60 fetches it, with the external user id taken from the avatar's user, or from the
	 * current main user when that user is unknown. With no avatar id nothing changes.
	 */
	protected void setAvatar(ImageView imageView, AvatarItem avatarItem, Context context){
		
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
				imageView.setTag(null);
			} else {

				ImageDownloader downloader = new ImageDownloader();
				downloader.setSize(60);
				
				downloader.download(extAvatarId + "_2x", imageView, avatarItem.extBucketId, String.valueOf(extUserId), avatarItem, context, true);
			}
		}
	}
	
	/**
	 * The URL itself is the cache key; a miss goes through directDownload at size 60, and a null
	 * URL leaves the view unchanged.
	 */
	protected void setAvatar(ImageView imageView, String url, Context context){
		
		if (url != null){

			Bitmap avatar = CacheManager.loadBitmap(url, TYPE.AVATARS);
			if (avatar != null) {
				imageView.setImageBitmap(avatar);
				imageView.setTag(null);
			} else {

				ImageDownloader downloader = new ImageDownloader();
				downloader.setSize(60);
				
				downloader.directDownload(url, imageView, context, true, false);
			}
		}
	}

}
