/*
 * Turns rows of a message cursor into chat balloons, building every child view in code on each
 * bind instead of reusing inflated children. For each row, bindView loads the message and its
 * sender from DBHelper and places an avatar column on one side. It then adds a tinted balloon
 * holding an info line (name, time, delivery icon) and a body chosen by the row type: typing
 * notice, text and media, or joined and left notices. Shared state is a message cache keyed by id,
 * a weakly held icon cache and a Handler. The Handler defers media database writes and delayed
 * media fetches. Audio taps, video taps and the first unknown container are passed to the hosting
 * MessageThreadActivity's Handler as Message objects.
 */
package com.valdedex.pingme.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdedex.pingme.MessageThreadActivity;
import com.valdedex.pingme.PingMeApplication;
import com.valdedex.pingme.R;
import com.valdedex.pingme.UserOnMapActivity;
import com.valdedex.pingme.common.AbstractUserItem;
import com.valdedex.pingme.common.AvatarItem;
import com.valdedex.pingme.common.ContainerItem;
import com.valdedex.pingme.common.ContainerProperty;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.MediaItem;
import com.valdedex.pingme.common.MessageItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.network.GetMediaAsynkTask;
import com.valdedex.pingme.network.UserGetAsynkTask;
import com.valdedex.pingme.network.utils.ImageDownloader;
import com.valdedex.pingme.ui.views.VideoPreviewView;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.DateHelper;
import com.valdedex.pingme.utils.FacebookAvatarManager;
import com.valdedex.pingme.utils.Logger;
import com.valdedex.pingme.utils.SharedPreferencesHelper;
import com.valdedex.pingme.utils.SpansUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The inflated row is only an empty container: bindView removes all its children first, so a
 * recycled row never keeps views left over from the message it showed before.
 */
public class MessageInfoAdapter extends CursorAdapter {

	/**
	 * Localized label used as the sender name when a row has no user item, which is how rows
	 * written by the current user are drawn.
	 */
	private String you;
	/**
	 * Read once in the constructor and used for the colors of the current user's own balloons and
	 * text; fillAvatarImageView fetches the main user again on every call instead.
	 */
	private MainUserItem mainUserItem;
	/**
	 * Loaded once and shared by every audio preview icon this adapter draws.
	 */
	private Drawable audioPlay;
	/**
	 * Held weakly; once the helper is collected, bindView returns early and leaves the row empty.
	 */
	private WeakReference<DBHelper> dbHelperRef;
	
	/**
	 * Set only when the adapter's context is a MessageThreadActivity; otherwise it stays null and
	 * audio, video and unknown-container events are silently dropped.
	 */
	private WeakReference<MessageThreadActivity> messageThreadActivity;
	/**
	 * Filled lazily by bindView and emptied only by clearMessagesCache, so a cached message keeps
	 * its old fields even if its database row changes later.
	 */
	private ConcurrentHashMap<Long, MessageItem> messagesMap = new ConcurrentHashMap<Long, MessageItem>();
	/**
	 * Keyed "LOC", "D", "R" and "S". Because the values are weak, an icon can be collected between
	 * binds; each lookup then reloads it from resources and stores a fresh reference.
	 */
	private HashMap<String, WeakReference<Drawable>>drawableMap = new HashMap<String, WeakReference<Drawable>>();
	/**
	 * Bound to the thread that builds the adapter; it runs deferred insertOrUpdate calls and the
	 * 3000 ms delayed media fetches after bindView has returned.
	 */
	private Handler handler = new Handler();
	/**
	 * Read once from the "switch_direction" preference, default false. When true, the avatar and
	 * balloon sides are mirrored and the incoming and outgoing balloon drawables are swapped; a
	 * changed preference only takes effect in a new adapter.
	 */
	private boolean switchValue;
	/**
	 * Set the first time an unknown container is bound while an activity is present and never
	 * reset here, so message 97 is sent at most once per adapter.
	 */
	private boolean isUnknownShown;

	/**
	 * dbHelper must be non-null: its main user is read immediately, and only a weak reference to
	 * it is kept.
	 */
	public MessageInfoAdapter(Context context, Cursor c, boolean autoRequery, DBHelper dbHelper) {
		super(context, c, autoRequery);
		this.dbHelperRef = new WeakReference<DBHelper>(dbHelper);
		this.mainUserItem = dbHelper.getCurrentMainUser();
		Resources resources = context.getResources();
		you = resources.getString(R.string.you);
		audioPlay = resources.getDrawable(R.drawable.play_audio_icon);
		if (context instanceof MessageThreadActivity) {
			messageThreadActivity = new WeakReference<MessageThreadActivity>((MessageThreadActivity) context);
		}
		switchValue = SharedPreferencesHelper.getInstance(context).getPreferences().getBoolean("switch_direction", false);
	}
	
	
	/**
	 * Inflates without attaching to the parent, because the list attaches the row itself. bindView
	 * casts the result to RelativeLayout, so the layout's root must be one.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.message_item_layout, parent, false);
	}
	
	/**
	 * The cursor must be a DBHelper.MessageInfoCursor, since every column read casts to it.
	 */
	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		if (cursor == null || cursor.isClosed()) {
			return;
		}
		
		// Row type selects the body: 1 shows the typing string, 2 shows text and media, 3 and 4
		// show the joined and left strings. Types 3 and 4 are also laid out on the same side as
		// incoming messages.
		int type = ((DBHelper.MessageInfoCursor)cursor).getColType();
		
		RelativeLayout rLayout 	= (RelativeLayout) view;
		// Clears every child the previous bind added, since all views below are created again.
		rLayout.removeAllViews();
		
		long userItemId 	 = ((DBHelper.MessageInfoCursor)cursor).getColUserItemId();
		long messageItemId = ((DBHelper.MessageInfoCursor)cursor).getColMessageItemId();
		// Checked after reading the ids but before any lookup; a collected helper leaves the row
		// blank.
		if (dbHelperRef == null || dbHelperRef.get() == null) {
			return;
		}
		
		final DBHelper dataSourse = dbHelperRef.get();
		// A message id that the database does not return is not cached, so that lookup is repeated
		// on every bind.
		MessageItem msgItem = messagesMap.get(messageItemId);
		if (msgItem == null) {
			msgItem = dataSourse.getMessageItemWithId(messageItemId);
			if (msgItem != null)
				messagesMap.put(messageItemId, msgItem);
		}
		// Not cached and loaded on every bind. A null user marks the current user's own row, which
		// drives the default name, the colors, the delivery icon and the avatar source below.
		final UserItem userItem   = dataSourse.getUserItemWithId(userItemId);
		
		RelativeLayout imageLayout = new RelativeLayout(context);
		// The id lets the balloon be anchored LEFT_OF or RIGHT_OF this avatar column.
		imageLayout.setId(444);
		RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Side rule for the avatar column: for an incoming message with switchValue false it goes
		// to the right edge, and with true to the left. Types 3 and 4 follow the same rule;
		// everything else takes the opposite edge.
		if (msgItem != null && msgItem.incoming) {
			if (switchValue) {
				imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			} else {
				imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
		} else if (type == 3 || type == 4) {
			if (switchValue) {
				imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			} else {
				imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			}
		} else {
			if (switchValue) {
				imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			} else {
				imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			}
		}
		rLayout.addView(imageLayout, imageLayoutParams);
		
		ImageView avatarImageView = new ImageView(context);
        avatarImageView.setId(77);
		// Shown until fillAvatarImageView replaces it with a downloaded or Facebook avatar.
		final Drawable avatarPlaceholder = context.getResources().getDrawable(R.drawable.avatar);
		avatarImageView.setImageDrawable(avatarPlaceholder);
		avatarImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		avatarImageView.setAdjustViewBounds(true);
		// Sizes are in dp scaled by screen density; at density 2.0 the avatar is capped at 100 by
		// 100 pixels.
		avatarImageView.setMaxHeight((int)(50 * PingMeApplication.density));
		avatarImageView.setMaxWidth((int)(50 * PingMeApplication.density));
		
		RelativeLayout.LayoutParams avatarParams = new RelativeLayout.LayoutParams
				((int)(50 * PingMeApplication.density),
				 (int)(50 * PingMeApplication.density));
		avatarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		imageLayout.addView(avatarImageView, avatarParams);
		// A location container makes the whole avatar column clickable and overlays a pin badge on
		// the avatar.
		if (msgItem != null) {
			ContainerItem locItem = msgItem.getContainerWithType(ContainerItem.TYPE_LOCATION);
			if (locItem != null) {
				imageLayout.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View v) {
						// The click reads the container from the view's tag, which is set right
						// below, rather than from a captured variable.
						Object tag = v.getTag();
						if (tag != null && tag instanceof ContainerItem) {
							ContainerProperty latProperty = ((ContainerItem)tag).getProperty("latitude");
							ContainerProperty lngProperty = ((ContainerItem)tag).getProperty("longitude");
							startMap(latProperty, lngProperty, context, userItem);
						}
					}
				});
				imageLayout.setTag(locItem);
				
				ImageView locImage = new ImageView(context);
				Drawable loc = null;
				// The pin drawable is taken from the weak cache when it is still alive, otherwise
				// reloaded and stored again.
				if (drawableMap.get("LOC") != null)
					loc = drawableMap.get("LOC").get();
				if (loc == null)
					loc = context.getResources().getDrawable(R.drawable.location_icon);
				drawableMap.put("LOC", new WeakReference<Drawable>(loc));
				locImage.setImageDrawable(loc);
				locImage.setScaleType(ImageView.ScaleType.FIT_XY);
				locImage.setAdjustViewBounds(true);
				locImage.setMaxHeight((int)(20 * PingMeApplication.density));
				locImage.setMaxWidth((int)(20 * PingMeApplication.density));
				
				RelativeLayout.LayoutParams locImageParams = new RelativeLayout.LayoutParams
						((int)(20 * PingMeApplication.density),
						 (int)(20 * PingMeApplication.density));
				// A 20dp badge aligned to the avatar's right and bottom edges, which sits in its
				// lower right corner.
				locImageParams.addRule(RelativeLayout.ALIGN_RIGHT, avatarImageView.getId());
				locImageParams.addRule(RelativeLayout.ALIGN_BOTTOM, avatarImageView.getId());
				imageLayout.addView(locImage, locImageParams);
			}
		}
		fillAvatarImageView(context, userItem, avatarImageView);
		
		LinearLayout messageItemLayout = new LinearLayout(context);
		messageItemLayout.setOrientation(LinearLayout.VERTICAL);
		messageItemLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		Drawable balloonDrawable;
		// Uses the same incoming-or-system test as the avatar side. Those balloons are tinted with
		// the sender's color, own balloons with the main user's color; MULTIPLY multiplies each
		// drawable pixel by that color.
		if ((msgItem != null && msgItem.incoming) || type == 3 || type == 4) {
			if (switchValue) {
				balloonDrawable = context.getResources().getDrawable(R.drawable.outgoing_balloon);
			} else {
				balloonDrawable = context.getResources().getDrawable(R.drawable.incoming_balloon);
			}
			int baloonColor = AbstractUserItem.getBaloonColor(userItem);
			balloonDrawable.setColorFilter(baloonColor, PorterDuff.Mode.MULTIPLY);
		} else {
			if (switchValue) {
				balloonDrawable = context.getResources().getDrawable(R.drawable.incoming_balloon);
			} else {
				balloonDrawable = context.getResources().getDrawable(R.drawable.outgoing_balloon);
			}
			int baloonColor = AbstractUserItem.getBaloonColor(mainUserItem);
			balloonDrawable.setColorFilter(baloonColor, PorterDuff.Mode.MULTIPLY);
		}
		messageItemLayout.setBackgroundDrawable(balloonDrawable);
		
		RelativeLayout.LayoutParams messageItemParams = new RelativeLayout.LayoutParams
				(ViewGroup.LayoutParams.MATCH_PARENT,
				 ViewGroup.LayoutParams.WRAP_CONTENT);
		// The balloon is MATCH_PARENT wide and sits on the inner side of the avatar column, so it
		// fills the rest of the row.
		if ((msgItem != null && msgItem.incoming) || type == 3 || type == 4) {
			if (switchValue) {
				messageItemParams.addRule(RelativeLayout.RIGHT_OF, imageLayout.getId());
			} else {
				messageItemParams.addRule(RelativeLayout.LEFT_OF, imageLayout.getId());
			}
		} else {
			if (switchValue) {
				messageItemParams.addRule(RelativeLayout.LEFT_OF, imageLayout.getId());
			} else {
				messageItemParams.addRule(RelativeLayout.RIGHT_OF, imageLayout.getId());
			}
		}
		rLayout.addView(messageItemLayout, messageItemParams);
		
		// Top line inside the balloon: the name on the left, the time and the delivery icon on the
		// right.
		RelativeLayout infoLine = new RelativeLayout(context);
		LinearLayout.LayoutParams infoLineParams = new LinearLayout.LayoutParams(
				  ViewGroup.LayoutParams.MATCH_PARENT,
				  ViewGroup.LayoutParams.WRAP_CONTENT
				);
		messageItemLayout.addView(infoLine, infoLineParams);
		
		String name = you;
		if (userItem != null) {
			List<UserItem> requestItem = new ArrayList<UserItem>();
			requestItem.add(userItem);
			name = userItem.getVisibleName();
			// A blank visible name starts a background UserGetAsynkTask for this user. The fetch
			// is started again on each bind for as long as the name stays blank.
			if (name == null || name.trim().equals("")) {
				UserGetAsynkTask getTask = new UserGetAsynkTask(context, dataSourse);
				getTask.execute(requestItem);
			}
		}
		// Nothing is added when the name is null or empty, so an unnamed user's row shows no name
		// until the fetch fills it in.
		if (name != null && !"".equals(name)) {
			TextView nameText = new TextView(context);
			nameText.setMinWidth((int)(100 * PingMeApplication.density));
			nameText.setGravity(Gravity.LEFT);
			
			if (userItem != null) {
				nameText.setTextColor(AbstractUserItem.getInfoDataColor(userItem));
			} else {
				nameText.setTextColor(AbstractUserItem.getInfoDataColor(mainUserItem));
			}
			
			nameText.setTextSize(12);
			nameText.setText(name);
			nameText.setId(88);
			infoLine.addView(nameText, infoLineParams);
		}
		
		ImageView dateImage = null;
		// The delivery state icon is drawn only for the current user's own rows, where userItem is
		// null.
		if (userItem == null) {
			int state = ((DBHelper.MessageInfoCursor)cursor).getColState();
			Drawable image = null;
			// States 1 and 2 share the cached "D" delivered icon, 3 uses "R" and 4 uses "S". Any
			// other state gets a transparent ColorDrawable, so the icon slot still exists for the
			// time text to anchor to.
			switch (state) {
			case 1:
				if (drawableMap.get("D") != null)
					image = drawableMap.get("D").get();
				if (image == null)
					image =  context.getResources()
						.getDrawable(R.drawable.delivered_state_icon);
				drawableMap.put("D", new WeakReference<Drawable>(image));
				break;
			case 2:
				if (drawableMap.get("D") != null)
					image = drawableMap.get("D").get();
				if (image == null)
					image =  context.getResources()
						.getDrawable(R.drawable.delivered_state_icon);
				drawableMap.put("D", new WeakReference<Drawable>(image));
				break;
			case 3:
				if (drawableMap.get("R") != null)
					image = drawableMap.get("R").get();
				if (image == null)
					image =  context.getResources()
						.getDrawable(R.drawable.read_state_icon);
				drawableMap.put("R", new WeakReference<Drawable>(image));
				break;
			case 4:
				if (drawableMap.get("S") != null)
					image = drawableMap.get("S").get();
				if (image == null)
					image =  context.getResources()
						.getDrawable(R.drawable.send_state_icon);
				drawableMap.put("S", new WeakReference<Drawable>(image));
				break;
			default:
				image =  new ColorDrawable(0);
				break;
			}
			dateImage = new ImageView(context);
			dateImage.setId(333);
			dateImage.setImageDrawable(image);
			dateImage.setScaleType(ImageView.ScaleType.FIT_XY);
			dateImage.setAdjustViewBounds(true);
			dateImage.setMaxHeight((int)(20 * PingMeApplication.density));
			dateImage.setMaxWidth((int)(20 * PingMeApplication.density));
			
			
			RelativeLayout.LayoutParams dateImageLayoutParams = new RelativeLayout.LayoutParams
					(ViewGroup.LayoutParams.WRAP_CONTENT,
					 ViewGroup.LayoutParams.WRAP_CONTENT);
			// Pinned to the top right; dateParams below places the time LEFT_OF this view through
			// id 333.
			dateImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			dateImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			infoLine.addView(dateImage, dateImageLayoutParams);
		}
		
		TextView dateText = new TextView(context);
		Date date = null;
		if (msgItem != null) {
			// With database version 1 the time comes from the message item. Otherwise the cursor's
			// date column is tried first and the message item is the fallback when that does not
			// parse.
			if (DBHelper.DB_CURRENT_VERSION == 1) {
				date = DateHelper.getDate(msgItem.date);
			} else {
				date = DateHelper.getDate(((DBHelper.MessageInfoCursor)cursor).getColDate());
				if (date == null)
					date = DateHelper.getDate(msgItem.date);
			}
		}
		
		// Formatted with the device's time format; with no date, the text view still gets a single
		// space.
		if (date != null)
			dateText.setText(DateHelper.getFormattedDate(date, DateFormat.getTimeFormat(context), true));
		else {
			dateText.setText(" ");
		}
		
		if (userItem != null) {
			dateText.setTextColor(AbstractUserItem.getInfoDataColor(userItem));
		} else {
			dateText.setTextColor(AbstractUserItem.getInfoDataColor(mainUserItem));
		}
		dateText.setTextSize(10);
		dateText.setId(66);
		// 2dp of padding; at density 1.5 this is (int) 3.0, which is 3 pixels.
		int pad = (int)(2 * PingMeApplication.density );

		dateText.setPadding(pad, pad, pad, pad);
		
		
		RelativeLayout.LayoutParams dateParams = new RelativeLayout.LayoutParams
				(ViewGroup.LayoutParams.WRAP_CONTENT,
				 ViewGroup.LayoutParams.WRAP_CONTENT);
		// An outgoing message that has a state icon gets its time left of the icon. Incoming rows,
		// and rows whose message item could not be loaded, align the time to the right edge.
		if (msgItem != null && !msgItem.incoming) {
			if (dateImage != null)
				dateParams.addRule(RelativeLayout.LEFT_OF, dateImage.getId());
			else
				dateParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		} else {
			dateParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		dateParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		infoLine.addView(dateText, dateParams);
		
		if (type == 1) {
			String typingText = context.getResources().getString(R.string.typing);
			
			TextView message = new TextView(context);
			message.setMinWidth((int)(100 * PingMeApplication.density));
			message.setGravity(Gravity.LEFT);
			if (userItem != null) {
				message.setTextColor(AbstractUserItem.getTextColor(userItem));
			} else {
				// A typing row with no user item falls back to plain black text rather than the
				// main user's text color.
				message.setTextColor(Color.BLACK);
			}
			message.setTextSize(14);
			message.setText(typingText);
			message.setId(99);
			messageItemLayout.addView(message);
		} else if (type == 2) {
			String mText = null;
			if (msgItem != null) {
				mText = msgItem.getMessageText();
				if (mText != null && !"".equals(mText)) {
					TextView message = new TextView(context);
					message.setMinWidth((int)(100 * PingMeApplication.density));
					message.setGravity(Gravity.LEFT);
					if (userItem != null) {
						message.setTextColor(AbstractUserItem.getTextColor(userItem));
					} else {
						message.setTextColor(AbstractUserItem.getTextColor(mainUserItem));
					}
					message.setTextSize(14);
					
					// The span is applied before Linkify, and Linkify.ALL then adds web, email,
					// phone and map links to the resulting text.
					SpansUtil.applySpan(context, mText, message);
					message.setAutoLinkMask(Linkify.ALL);
					Linkify.addLinks(message, Linkify.ALL);
					
					message.setId(99);
					messageItemLayout.addView(message);
				}
				
				// Media is chosen in the order image, audio, unknown, video, and at most one of
				// them is drawn per message; the text above is added independently of that choice.
				ContainerItem imageContainer = msgItem.getContainerWithType(ContainerItem.TYPE_IMAGE);
				if (imageContainer != null) {
					ContainerProperty propImage = imageContainer.getProperty("preview");
					if (propImage != null) {
						ImageView messageImage = new ImageView(context);
						messageImage.setId(111);
						
						try {
							// The media row is found by its external id, and its last-access time
							// is persisted through handler.post, so the write runs after this bind
							// returns. Any exception in lookup or download is logged, and the
							// empty ImageView is still added.
							final MediaItem imageItem = dataSourse.getMediaItemWithExtMediaId(propImage.value);
							imageItem.lastGetDate = DateHelper.getCurrentTimeStamp();
							handler.post(new Runnable() {
								public void run() {
									imageItem.insertOrUpdate();
								}
							});
							
							// The download starts only when the bucket is known and the creator id
							// is not -1.
							if (propImage != null &&
								imageItem != null &&
								imageItem.extBucketId != null &&
								imageItem.extCreatorId != -1) {
								ImageDownloader imageDownloader = new ImageDownloader();
								imageDownloader.download(propImage.value, messageImage, imageItem.extBucketId, Long.toString(imageItem.extCreatorId), null, context, true);
							}
						} catch (Exception e) {
							Logger.error(this," decoding image error ");
						}
						
						RelativeLayout.LayoutParams paramsImage = new RelativeLayout.LayoutParams
								(ViewGroup.LayoutParams.MATCH_PARENT,
								 ViewGroup.LayoutParams.MATCH_PARENT);
						paramsImage.addRule(RelativeLayout.CENTER_HORIZONTAL);
						int margin = (int)(5 * PingMeApplication.density);
						paramsImage.setMargins(margin, margin, margin, margin );
						messageItemLayout.addView(messageImage, paramsImage);
					}
				} else {
					// Audio is drawn as the shared play icon, capped at 40dp by 40dp.
					ContainerItem audioPreview = msgItem.getContainerWithType(ContainerItem.TYPE_AUDIO);
					if (audioPreview != null) {
						ImageView messageImage = new ImageView(context);
						messageImage.setId(132);
						messageImage.setScaleType(ImageView.ScaleType.FIT_XY);
						int imageWidth = (int)(40 * PingMeApplication.density);
						messageImage.setMaxWidth(imageWidth);
						messageImage.setMaxHeight(imageWidth);
						messageImage.setAdjustViewBounds(true);
						messageImage.setImageDrawable(audioPlay);
						try {
							final ContainerProperty audioProp = audioPreview.getProperty("audio");
							final MediaItem audioItem = dataSourse.getMediaItemWithExtMediaId(audioProp.value);
							audioItem.lastGetDate = DateHelper.getCurrentTimeStamp();
							handler.post(new Runnable() {
								public void run() {
									audioItem.insertOrUpdate();
								}
							});
							
							// A tap forwards the MediaItem as message 92 to the activity's
							// Handler. This class does no playback itself, and the tap is ignored
							// without an activity or media details.
							messageImage.setOnClickListener(new View.OnClickListener() {
								
								
								public void onClick(View v) {
									if (audioProp != null &&
										audioItem != null &&
										audioItem.extBucketId != null &&
										audioItem.extCreatorId != -1) {
										if (messageThreadActivity != null && messageThreadActivity.get() != null) {
											Message message = Message.obtain();
											message.what = 92;
											message.obj = audioItem;
											messageThreadActivity.get().getHandler().sendMessage(message);
										}
									}
								}
							});
						} catch (Exception e) {
							Logger.error(this," decode audio error ");
						}
						RelativeLayout.LayoutParams paramsImage = new RelativeLayout.LayoutParams
								(ViewGroup.LayoutParams.MATCH_PARENT,
								 ViewGroup.LayoutParams.WRAP_CONTENT);
						paramsImage.addRule(RelativeLayout.CENTER_HORIZONTAL);
						int margin = (int)(5 * PingMeApplication.density);
						paramsImage.setMargins(margin, margin, margin, margin );
						messageItemLayout.addView(messageImage, paramsImage);
					} else {
						// An unknown container adds nothing to the balloon; only its first
						// occurrence per adapter notifies the activity with empty message 97.
						ContainerItem unknownContainer = msgItem.getContainerWithType(ContainerItem.TYPE_UNKNOWN);
						if (unknownContainer != null) {
							if (!isUnknownShown && messageThreadActivity != null && messageThreadActivity.get() != null) {
								isUnknownShown = true;
								messageThreadActivity.get().getHandler().sendEmptyMessage(97);								
							}
						} else {
							ContainerItem videoContainer = msgItem.getContainerWithType(ContainerItem.TYPE_VIDEO);
							if (videoContainer != null) {
								RelativeLayout.LayoutParams paramsImage = new RelativeLayout.LayoutParams
										(ViewGroup.LayoutParams.MATCH_PARENT,
										 ViewGroup.LayoutParams.MATCH_PARENT);
								paramsImage.addRule(RelativeLayout.CENTER_IN_PARENT);
								
								// The video preview comes from "preview" or "converted_preview",
								// and which of three branches runs depends on which of them exist.
								final ContainerProperty previewContainerProperty = videoContainer.getProperty("converted_preview"); 
								ContainerProperty previewVideoContainerProperty = videoContainer.getProperty("preview");
								
								VideoPreviewView messageImage = new VideoPreviewView(context);
								// With neither preview, a 40dp placeholder is shown and a media
								// fetch for this message is scheduled 3 seconds later, but only if
								// the message has a database id. Each bind schedules another
								// fetch.
								if (previewVideoContainerProperty == null && previewContainerProperty == null) {
									int dimens = (int)(40 * PingMeApplication.density);
									messageImage.setMinimumWidth(dimens);
									messageImage.setMinimumHeight(dimens);
									
									if (msgItem._id != -1) {
										final long messageId = msgItem._id;
										handler.postDelayed(new Runnable() {
											public void run() {
												GetMediaAsynkTask.executeForMessage(context, messageId);
											}
										}, 3000);
									}
								} else if (previewVideoContainerProperty != null && previewVideoContainerProperty.mediaItemId != -1) {
									try {
										MediaItem imageItem = dataSourse.getMediaItemWithId(Long.toString(previewVideoContainerProperty.mediaItemId));
										if (imageItem != null) {
											imageItem.lastGetDate = DateHelper.getCurrentTimeStamp();
											imageItem.insertOrUpdate();
										}
										if (previewVideoContainerProperty != null && imageItem != null) {
											
											if (previewVideoContainerProperty != null &&
												previewVideoContainerProperty.value != null &&
												imageItem != null &&
												imageItem.extBucketId != null &&
												imageItem.extCreatorId != -1) {
												ImageDownloader imageDownloader = new ImageDownloader();
												imageDownloader.download(previewVideoContainerProperty.value, messageImage, imageItem.extBucketId, Long.toString(imageItem.extCreatorId), null, context, true);
											}
										} else {
											// Without a media row, the view falls back to the 40dp
											// minimum size used for placeholders.
											int dimens = (int)(40 * PingMeApplication.density);
											messageImage.setMinimumWidth(dimens);
											messageImage.setMinimumHeight(dimens);
										}
									} catch (Exception e) {
										Logger.error(this," decoding image error ");
										e.printStackTrace();
										int dimens = (int)(40 * PingMeApplication.density);
										messageImage.setMinimumWidth(dimens);
										messageImage.setMinimumHeight(dimens);
									}
								} else {
								
									// Reached when "preview" is missing or its mediaItemId is -1.
									// When the converted preview has a value, the download uses
									// the media row's own external id instead of the property
									// value.
									if (previewContainerProperty != null && 
									    previewContainerProperty.value != null) {
										try {
											MediaItem imageItem = dataSourse.getMediaItemWithId(Long.toString(previewContainerProperty.mediaItemId));
											if (imageItem != null) {
												imageItem.lastGetDate = DateHelper.getCurrentTimeStamp();
												imageItem.insertOrUpdate();
											}
											if (previewContainerProperty != null &&
												imageItem != null &&
												imageItem.extMediaId != null &&
												imageItem.extBucketId != null &&
												imageItem.extCreatorId != -1) {
												ImageDownloader imageDownloader = new ImageDownloader();
												imageDownloader.download(imageItem.extMediaId, messageImage, imageItem.extBucketId, Long.toString(imageItem.extCreatorId), null, context, true);
											}
										} catch (Exception e) {
											Logger.error(this," decoding image error ");
											e.printStackTrace();
											int dimens = (int)(40 * PingMeApplication.density);
											messageImage.setMinimumWidth(dimens);
											messageImage.setMinimumHeight(dimens);
										}
									} 
									
									// An incoming video still lacking a converted preview also
									// schedules the delayed fetch. Example: an incoming video with
									// only "preview" and mediaItemId -1 reaches this branch, skips
									// the download above, and queues GetMediaAsynkTask after 3000
									// ms.
									if (msgItem.incoming && previewContainerProperty == null) {
										if (msgItem._id != -1) {
											final long messageId = msgItem._id;
											handler.postDelayed(new Runnable() {
												public void run() {
													GetMediaAsynkTask.executeForMessage(context, messageId);
												}
											}, 3000);
										}
									}
							    	
								}
								RelativeLayout.LayoutParams mediaParams = new RelativeLayout.LayoutParams
										(ViewGroup.LayoutParams.MATCH_PARENT,
										 ViewGroup.LayoutParams.MATCH_PARENT);
								mediaParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
								int margin = (int)(5 * PingMeApplication.density);
								mediaParams.setMargins(margin, margin, margin, margin);
								messageItemLayout.addView(messageImage, mediaParams);
								// The tag carries the message id. On a tap, the message is
								// reloaded from the database rather than taken from the cache, and
								// its current video container is sent to the activity as message
								// 98.
								messageImage.setTag(Long.valueOf(msgItem._id));
								messageImage.setOnClickListener(new View.OnClickListener() {
									
									public void onClick(View v) {
										if (v.getTag() != null && v.getTag() instanceof Long) {
											long messageItId = (Long)v.getTag();
											if (messageItId != -1) {
												MessageItem msgItem = dataSourse.getMessageItemWithId(messageItId);
												ContainerItem videoItem = null;
												if (msgItem != null &&
													(videoItem = msgItem.getContainerWithType(ContainerItem.TYPE_VIDEO)) != null) {
													if (videoItem != null) {
														if (messageThreadActivity != null && messageThreadActivity.get() != null) {
															Message message = Message.obtain();
															message.what = 98;
															message.obj = videoItem;
															messageThreadActivity.get().getHandler().sendMessage(message);
														}
													}
												}
											}
										}
									}
								});
							}
						}
					}
				}
			}
		} else if (type == 3) {
			// Joined notice: centered 12sp text, set only when the user is known, otherwise an
			// empty view is left in the balloon.
			TextView message = new TextView(context);
			message.setMinWidth((int)(100 * PingMeApplication.density));
			message.setGravity(Gravity.CENTER);
			if (userItem != null) {
				message.setTextColor(AbstractUserItem.getTextColor(userItem));
			} else {
				message.setTextColor(AbstractUserItem.getTextColor(mainUserItem));
			}
			message.setTextSize(12);
			if (userItem != null)
				message.setText(context.getResources().getString(R.string.joined_ping));
			messageItemLayout.addView(message);
		} else if (type == 4) {
			// Left notice: same layout as the joined notice, using the left_ping string.
			TextView message = new TextView(context);
			message.setMinWidth((int)(100 * PingMeApplication.density));
			message.setGravity(Gravity.CENTER);
			if (userItem != null) {
				message.setTextColor(AbstractUserItem.getTextColor(userItem));
			} else {
				message.setTextColor(AbstractUserItem.getTextColor(mainUserItem));
			}
			message.setTextSize(12);
			if (userItem != null)
				message.setText(context.getResources().getString(R.string.left_ping));
			messageItemLayout.addView(message);
		}
	}


	/**
	 * Picks the avatar source. For another user, a stored avatar is downloaded unless useFbAvatar
	 * is set; otherwise the user's Facebook id is used. For the current user, the stored main-user
	 * avatar is used, else the Facebook id held by FacebookAvatarManager.
	 */
	private void fillAvatarImageView(Context context, UserItem userItem,
			ImageView avatarImageView) {
		String avatar = null;
		AvatarItem avatarItem = null;
		boolean useFbAvatar = false;
		MainUserItem mainUser = null;
		if (userItem != null) {
			useFbAvatar = userItem.useFbAvatar;
			if ((avatarItem = dbHelperRef.get().getAvatarItemForUserId(userItem._id)) != null) {
				avatar = avatarItem.extAvatarId;
			}
		} else {
			mainUser = dbHelperRef.get().getCurrentMainUser();
			// Reads the main user without a null check, so the current user must exist in the
			// database whenever an own row is bound.
			useFbAvatar = mainUser.useFbAvatar;
			if ((avatarItem = dbHelperRef.get().getAvatarItemForMainUser()) != null) {
				avatar = avatarItem.extAvatarId;
			} else {
				String fbId = FacebookAvatarManager.getInstance().getFbId();
				if (fbId != null) {
					FacebookAvatarManager.getInstance().loadAvatar(avatarImageView, fbId);
				}
			}
		}

		if (avatar != null && !useFbAvatar) {
			ImageDownloader imageDownloader = new ImageDownloader();
			// Own avatars are requested with the creator id "-1"; other users' avatars with their
			// external user id.
			String uid = userItem == null ? "-1" : String.valueOf(userItem.extUserId);
			// "_2x" is appended to the stored external avatar id to form the key that is
			// downloaded.
			imageDownloader.download(avatar+"_2x", avatarImageView, avatarItem.extBucketId, uid, avatarItem, context, true);
		} else {
			if (userItem != null && userItem.fbId != null) {
				FacebookAvatarManager.getInstance().loadAvatar(avatarImageView, userItem.fbId);
			} else if (mainUser != null) {
				String fbId = FacebookAvatarManager.getInstance().getFbId();
				if (fbId != null) {
					FacebookAvatarManager.getInstance().loadAvatar(avatarImageView, fbId);
				}
			}
		}
	}
	

	/**
	 * Opens UserOnMapActivity with the coordinate strings and the user's local id, or -1 for the
	 * current user. Nothing happens unless both coordinates are present.
	 */
	private void startMap(ContainerProperty latProperty, ContainerProperty lngProperty,
			Context context, UserItem userItem) {
		if (latProperty == null || lngProperty == null)
			return;
		Intent intent = new Intent(context, UserOnMapActivity.class);
		intent.putExtra("latitude", latProperty.value);
		intent.putExtra("longitude", lngProperty.value);
		long userId = -1;
		if (userItem != null) {
			userId = userItem._id;
		}
		intent.putExtra("user_id", userId);
		context.startActivity(intent);
	}
	
	/**
	 * The only way cached messages are evicted; after it runs, the next bind of each row reloads
	 * its message from the database.
	 */
	public void clearMessagesCache() {
		this.messagesMap.clear();
	}
}
