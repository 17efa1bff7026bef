/*
 * The conversation screen for one stored thread. New messages are written to the DB, the list
 * reloads through a DB cursor, and the bound service is notified to send. A draft MessageItem
 * collects the image, audio or video container across attach actions until sendMessage stores it
 * and starts a new draft. Each list refresh marks received messages as delivered and runs at most
 * one read-report task at a time, queuing a repeat through readPending. Panels for emoticons and
 * attachments, and tabs for map and info, are inflated lazily on first use. Group renames and
 * member additions go through GroupAsynkTask, and results come back through handleMessageActivity.
 */
package com.valdedex.pingme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.valdedex.pingme.adapters.EmoticonsAdapter;
import com.valdedex.pingme.adapters.MessageInfoAdapter;
import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.common.BaseDBObject;
import com.valdedex.pingme.common.ContainerItem;
import com.valdedex.pingme.common.ContainerProperty;
import com.valdedex.pingme.common.LocationItem;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.MediaItem;
import com.valdedex.pingme.common.MessageInfoItem;
import com.valdedex.pingme.common.MessageItem;
import com.valdedex.pingme.common.MessageThreadItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.common.UserThreadRels;
import com.valdedex.pingme.network.GroupAsynkTask;
import com.valdedex.pingme.network.SendReadMessagesAsynkTask;
import com.valdedex.pingme.network.utils.AudioDownloaderTask;
import com.valdedex.pingme.network.utils.CustomAsyncTask;
import com.valdedex.pingme.network.utils.MediaDownloader;
import com.valdedex.pingme.ui.views.PingMeItemizedOverlay;
import com.valdedex.pingme.ui.views.StateSwitcher;
import com.valdedex.pingme.utils.AddImageToMessageAsyncTask;
import com.valdedex.pingme.utils.AudioPlayerHelper;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.DateHelper;
import com.valdedex.pingme.utils.ExtendedDataSetObserver;
import com.valdedex.pingme.utils.LocationHelper;
import com.valdedex.pingme.utils.Logger;
import com.valdedex.pingme.utils.SharedPreferencesHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The conversation screen of one thread (extra "message_thread_id"). Messages are read from and
 * written to the DB; PingMeService sends the queued ones (thread through 67, then the messages).
 * Attachments collect on a draft message (state 0) until it is sent.
 */
public class MessageThreadActivity extends PingMeMapActivity {

	/**
	 * -1 when the intent has no "message_thread_id"; the lookup then finds nothing and the screen
	 * finishes.
	 */
	private long messageThreadId;
	/**
	 * Replaced from the DB by reloadThread before edits, so a stale copy does not overwrite
	 * changes stored elsewhere.
	 */
	private MessageThreadItem messageThreadItem;
	private MessageInfoAdapter adapter;
	private ListView messagesList;
	private EditText editMessageView;
	private View placeholder;
	private View emoticonsPanel;
	private View attachPanel;
	private View mapPanel;
	private View infoPanel;
	/**
	 * In memory only until attachMedia or sendMessage stores it; sendMessage turns it into the
	 * sent message and makes a new one.
	 */
	private MessageItem draftItem;
	private Dialog audioDialog;
	/**
	 * At most one read-report task runs; sendReadMessages checks its status before starting
	 * another.
	 */
	private SendReadMessagesAsynkTask readTask;
	/** Messages were marked read while a read task ran: the next task reports them. */
	private boolean readPending;

	/**
	 * Message changes anywhere refresh the list; the refresh is posted to the main looper.
	 */
	private ExtendedDataSetObserver messagesObserver = new ExtendedDataSetObserver() {
		@Override
		public void onInserted() {
			// Both inserts and changes go through postRefresh, so a burst of DB events results in
			// one list reload.
			postRefresh();
		}

		@Override
		public void onChanged() {
			postRefresh();
		}
	};

	/**
	 * A single instance, so postRefresh can remove a pending post before adding a new one.
	 */
	private Runnable refreshRunnable = new Runnable() {
		public void run() {
			refreshMessages();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_thread_layout);

		messageThreadId = getIntent().getLongExtra("message_thread_id", -1);
		messageThreadItem = getDBHelper().getMessageThreadItemWithId(messageThreadId);
		// The early return leaves adapter null. onDestroy and refreshMessages check for that, and
		// onResume checks messageThreadItem.
		if (messageThreadItem == null) {
			Logger.error(this, "No message thread " + messageThreadId);
			finish();
			return;
		}

		// the chat settings' keyboard switch
		if (SharedPreferencesHelper.getInstance(this).getPreferences().getBoolean("show_keyboard", false)) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		messagesList = (ListView) findViewById(R.id.messages_list);
		// the wallpaper picked in the chat settings, in the order of SettingsActivity's grid
		int[] wallpapers = {R.drawable.bg_white_pattern, R.drawable.chat_bg1, R.drawable.chat_bg2, R.drawable.chat_bg3, R.drawable.chat_bg4, R.drawable.chat_bg5,
				R.drawable.chat_bg6, R.drawable.chat_bg7, R.drawable.chat_bg9, R.drawable.chat_bg10, R.drawable.chat_bg11, R.drawable.chat_bg12};
		// wallpaper_num indexes the twelve entries above; the default 0 is the white pattern.
		messagesList.setBackgroundResource(wallpapers[SharedPreferencesHelper.getInstance(this).getPreferences().getInt("wallpaper_num", 0)]);
		adapter = new MessageInfoAdapter(this, getDBHelper().getMessageInfoForMessageThreadId(messageThreadId), false, getDBHelper());
		messagesList.setAdapter(adapter);
		messagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only rows whose message has an image container open anything.
				openImage(position);
			}
		});

		editMessageView = (EditText) findViewById(R.id.edit_message_view);
		placeholder = findViewById(R.id.message_thread_layout_paceholder);

		findViewById(R.id.send_message_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendMessage();
			}
		});
		findViewById(R.id.add_smile_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Tapping the same button again closes the panel; see showPanel.
				showPanel(getEmoticonsPanel());
			}
		});
		findViewById(R.id.attach_media_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showPanel(getAttachPanel());
			}
		});
		// Tapping the attached mark drops the draft's media.
		findViewById(R.id.attached_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				removeMedia();
				updateAttached();
			}
		});

		findViewById(R.id.messages_tab_layout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Returns from the map or info tab to the message list and edit line.
				showTab(null);
			}
		});
		findViewById(R.id.people_tab_layout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// The chosen contact comes back as "user_id" under ADD_USER_TO_CONVERSATION.
					startActivityForResult(new Intent(MessageThreadActivity.this, AddContactsToConversationActivity.class), ActivityRequests.ADD_USER_TO_CONVERSATION);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
		findViewById(R.id.map_tab_layout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The map panel is built on first use, and its markers are reloaded each time it
				// opens.
				showTab(getMapPanel());
			}
		});
		findViewById(R.id.info_tab_layout).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showTab(getInfoPanel());
			}
		});

		// A draft left by an earlier attach keeps its media.
		draftItem = getDBHelper().getMessageDraftItem();
		// Without a stored draft, the new MessageItem has no DB row until media is attached or the
		// message is sent.
		if (draftItem == null) {
			draftItem = new MessageItem(getDBHelper());
		}
		// Shows the attached mark only when the draft already holds media.
		updateAttached();
		updateTitle();
		// Registered for the life of the screen and removed in onDestroy.
		MessageInfoItem.addDataSetObserver(messagesObserver);
		// Messages received before the screen opened are reported at once.
		markMessagesRead();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads the list each time the screen returns to the foreground.
		postRefresh();
		// Locations are only fetched for threads that send them, while the settings and a provider
		// allow it.
		if (messageThreadItem != null && messageThreadItem.sendLocation && locationAllowed()) {
			requestLocation();
		}
	}

	@Override
	protected void onDestroy() {
		// Removing the observer and the pending runnable keeps refreshes from running after the
		// screen is gone.
		MessageInfoItem.removeDataSetObserver(messagesObserver);
		getHandler().removeCallbacks(refreshRunnable);
		if (audioDialog != null) {
			audioDialog.dismiss();
		}
		if (adapter != null) {
			// Detaches the adapter from its DB cursor before the activity is torn down.
			adapter.changeCursor(null);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open panel or tab before it leaves the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && (placeholder.getVisibility() == View.VISIBLE || messagesList.getVisibility() != View.VISIBLE)) {
			placeholder.setVisibility(View.GONE);
			showTab(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void handleMessageActivity(Message msg) {
		switch (msg.what) {
			// Each case reacts to a message code posted to this activity's handler. Codes not
			// listed are ignored.
			case 2:
				// image container added to the draft
				updateAttached();
				break;
			case 34:
				// group command accepted
				reloadThread();
				if (msg.obj != null) {
					// msg.obj carries the accepted name; when it is null, only the reloaded thread
					// and title are updated.
					messageThreadItem.name = (String) msg.obj;
					messageThreadItem.renamed = true;
					messageThreadItem.insertOrUpdate();
				}
				hideProgress();
				updateTitle();
				break;
			case 35:
				hideProgress();
				showToast(getString(R.string.group_name_not_updated), Toast.LENGTH_SHORT);
				// Reloading drops the unsent name, so the title shows the stored name again.
				reloadThread();
				updateTitle();
				break;
			case 36:
				// read receipts failed: try again
				sendReadMessages();
				break;
			case 79:
				// Reads marked while the previous read task ran are reported now by a fresh task.
				if (readPending) {
					sendReadMessages();
				}
				postRefresh();
				break;
			case 92:
				playAudio((MediaItem) msg.obj);
				break;
			case 97:
				showToast(getString(R.string.unknown_container_new_version), Toast.LENGTH_LONG);
				break;
			case 98:
				try {
					startActivity(VideoManager.createVideoPlayIntent(this, (ContainerItem) msg.obj));
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				break;
			case 102:
				// The adapter's cached rows are cleared before the reload so they are rebuilt from
				// the DB.
				adapter.clearMessagesCache();
				postRefresh();
				break;
		}
	}

	@Override
	public void update() {
		postRefresh();
	}

	/**
	 * The location switcher of the attach grid: the thread's sendLocation follows it.
	 */
	public void onTouchSwitcherListener(boolean isSwitchedOn) {
		// Reloaded before the edit so only sendLocation changes on the stored row.
		reloadThread();
		messageThreadItem.sendLocation = isSwitchedOn;
		messageThreadItem.insertOrUpdate();
		updateLocationSwitcher();
		if (isSwitchedOn) {
			requestLocation();
		} else {
			// Clearing location also keeps sendMessage from attaching a stale position.
			locationHelper.stopUpdates();
			location = null;
		}
	}

	public void onTouchSwitcherListenerDisabled() {
		showToast(getString(R.string.location_service_not_available), Toast.LENGTH_SHORT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed picks, recordings and crops are ignored.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
			case ActivityRequests.TAKE_PHOTO:
				// Message photos go through the confirm screen; the avatar cases below go to the
				// crop screen.
				confirmImage(data, "take");
				break;
			case ActivityRequests.CHOOSE_PHOTO:
				confirmImage(data, "choose");
				break;
			case ActivityRequests.GOOGLE_IMAGE_REQUEST:
				confirmImage(data, "google");
				break;
			case ActivityRequests.TAKE_PHOTO_AVATAR:
				cropAvatar(data, "take");
				break;
			case ActivityRequests.CHOOSE_PHOTO_AVATAR:
				cropAvatar(data, "choose");
				break;
			case ActivityRequests.GOOGLE_IMAGE_AVATAR:
				cropAvatar(data, "google");
				break;
			case ActivityRequests.IMAGE_INSERT_CONFIRM: {
				// The confirm screen returns either a file to attach or, for a discarded web
				// image, the search word to search again.
				String fileName = data == null ? null : data.getStringExtra("filename");
				if (fileName != null) {
					attachImage(fileName);
				} else if (data != null && data.getStringExtra("search_word") != null) {
					// a discarded web image goes back to the search
					googleImage(data);
				}
				break;
			}
			case ActivityRequests.RECORD_AUDIO:
				if (data != null) {
					// A missing path extra is ignored by attachMedia's null check.
					attachMedia(data.getStringExtra("audio_file"), ContainerItem.TYPE_AUDIO);
				}
				break;
			case ActivityRequests.SHOOT_VIDEO:
				if (data != null) {
					attachMedia(data.getStringExtra("video_path"), ContainerItem.TYPE_VIDEO);
				}
				break;
			case ActivityRequests.CHOOSE_VIDEO:
				if (data != null && data.getData() != null) {
					// The gallery uri is turned into a file path through the media store column,
					// or the uri's own path if the query fails.
					attachMedia(getPathForUri(data.getData(), MediaStore.Video.Media.DATA), ContainerItem.TYPE_VIDEO);
				}
				break;
			case ActivityRequests.ADD_USER_TO_CONVERSATION:
				if (data != null) {
					// -1 when the extra is missing; addUser then finds no user and returns.
					addUser(data.getLongExtra("user_id", -1));
				}
				break;
		}
	}

	/**
	 * Stores the typed text and the draft's media as a message of this thread (state 3, info
	 * state 4) and asks the service to send it.
	 */
	private void sendMessage() {
		String text = editMessageView.getText().toString();
		// Sending needs either non-blank text or media on the draft.
		if (text.trim().length() == 0 && draftItem.isEmpty()) {
			showToast(getString(R.string.empty_message), Toast.LENGTH_SHORT);
			return;
		}
		// reloaded: incoming messages may have changed the stored thread
		reloadThread();
		MessageItem messageItem = draftItem;
		// Whitespace-only text is stored as null, so a media-only message carries no text.
		messageItem.setText(text.trim().length() == 0 ? null : text);
		// A location container is added only when the switch is on, location is allowed and a fix
		// has arrived. Latitude and longitude are stored as decimal strings, for example "48.85".
		if (messageThreadItem.sendLocation && locationAllowed() && location != null) {
			ContainerItem locationContainer = new ContainerItem(getDBHelper());
			locationContainer.containerType = ContainerItem.TYPE_LOCATION;
			locationContainer.parentContainerItemId = -1;
			addProperty(locationContainer, "latitude", String.valueOf(location.getLatitude()), -1);
			addProperty(locationContainer, "longitude", String.valueOf(location.getLongitude()), -1);
			messageItem.addContainerItem(locationContainer);
		}
		// Each sent message gets a new UUID, even when the draft was stored earlier.
		messageItem.extMessageId = BaseDBObject.createUUID();
		messageItem.date = DateHelper.getCurrentTimeStamp();
		messageItem.incoming = false;
		messageItem.state = MessageItem.CREATED;

		MessageInfoItem infoItem = new MessageInfoItem(getDBHelper());
		infoItem.messageThreadId = messageThreadId;
		// The info row has no user id; its MAIN_USER_MESSAGE state marks it as the main user's own
		// message.
		infoItem.userItemId = -1;
		infoItem.state = MessageInfoItem.MAIN_USER_MESSAGE;
		infoItem.type = MessageInfoItem.MESSAGE;
		messageItem.addMessageInfoItem(infoItem);
		// Stored once, after the info item and any location container have been added to the
		// message.
		messageItem.insertOrUpdate();

		// The thread's count, last text and last date are updated alongside the message.
		messageThreadItem.messageCount++;
		messageThreadItem.lastMessageText = messageItem.getMessageText();
		messageThreadItem.lastMessageDate = messageItem.date;
		messageThreadItem.insertOrUpdate();

		// Only a bound service is told; without one, the message just stays stored.
		if (mBoundService != null) {
			mBoundService.getHandler().sendEmptyMessage(67);
		}
		// A fresh draft keeps the next attachments off the message just stored.
		draftItem = new MessageItem(getDBHelper());
		editMessageView.setText("");
		placeholder.setVisibility(View.GONE);
		updateAttached();
		// Called directly rather than posted, so the new message shows before this click returns.
		refreshMessages();
	}

	private void reloadThread() {
		// A thread missing from the DB leaves the current copy in place rather than setting it to
		// null.
		MessageThreadItem stored = getDBHelper().getMessageThreadItemWithId(messageThreadId);
		if (stored != null) {
			messageThreadItem = stored;
		}
	}

	private void refreshMessages() {
		if (adapter == null) {
			return;
		}
		// Swapping in a new cursor picks up rows added since the last query.
		adapter.changeCursor(getDBHelper().getMessageInfoForMessageThreadId(messageThreadId));
		// Scrolls to the newest row; with an empty list, the position is -1.
		messagesList.setSelection(adapter.getCount() - 1);
		// Run after every reload, so messages that arrive while the screen is open are marked as
		// they appear.
		markMessagesRead();
	}

	private void postRefresh() {
		// Removing first means several changes before the looper runs produce a single refresh.
		getHandler().removeCallbacks(refreshRunnable);
		getHandler().post(refreshRunnable);
	}

	/**
	 * Received messages shown here (info state 5) become state 2; the read task then reports them
	 * to the server and sets state 3.
	 */
	private void markMessagesRead() {
		ArrayList<MessageInfoItem> received = getDBHelper().getMessageInfoWithStateForMessageThreadId(MessageInfoItem.RECEIVED, messageThreadId);
		if (received == null || received.size() == 0) {
			return;
		}
		for (MessageInfoItem infoItem : received) {
			// Stored one by one before the read task starts, so the task finds them in their new
			// state.
			infoItem.state = MessageInfoItem.DELIVERED;
			infoItem.insertOrUpdate();
		}
		sendReadMessages();
	}

	private void sendReadMessages() {
		// A new task starts only when none ran or the last one finished. Otherwise readPending
		// asks for another run when the current one is done.
		if (readTask == null || readTask.getStatus() == CustomAsyncTask.Status.FINISHED) {
			readPending = false;
			readTask = new SendReadMessagesAsynkTask(getDBHelper(), this, messageThreadItem);
			readTask.execute();
		} else {
			readPending = true;
		}
	}

	/**
	 * The thread's name, or its members' names; a 1:1 thread shows the friend's status below.
	 */
	private void updateTitle() {
		List<UserItem> users = getDBHelper().getUserItemsWithThreadId(messageThreadId);
		// With no name, members are joined as "A, B". A thread with no members shows the just-you
		// text.
		String title = messageThreadItem.name;
		if (title == null || title.trim().length() == 0) {
			StringBuilder names = new StringBuilder();
			if (users != null) {
				for (UserItem user : users) {
					if (names.length() > 0) {
						names.append(", ");
					}
					names.append(user.getVisibleName());
				}
			}
			title = names.length() > 0 ? names.toString() : getString(R.string.just_you);
		}
		((TextView) findViewById(R.id.title_text_view)).setText(title);
		TextView status = (TextView) findViewById(R.id.title_user_status);
		// The status line appears only for a single member who has a status.
		if (users != null && users.size() == 1 && users.get(0).status != null) {
			status.setText(users.get(0).status);
			status.setVisibility(View.VISIBLE);
		} else {
			status.setVisibility(View.GONE);
		}
		// Keeps the info tab's name field in step with the thread, for example after a rename was
		// refused.
		if (infoPanel != null) {
			((EditText) infoPanel.findViewById(R.id.message_thread_name)).setText(messageThreadItem.name);
		}
	}

	private void updateAttached() {
		findViewById(R.id.attached_button).setVisibility(draftItem.isEmpty() ? View.GONE : View.VISIBLE);
	}

	/**
	 * Shows one panel (emoticons or attach grid) under the edit line, or hides it when it is open.
	 */
	private void showPanel(View panel) {
		// Computed before hiding, so pressing the button of the open panel closes it, while the
		// other button switches panels.
		boolean open = placeholder.getVisibility() == View.VISIBLE && panel.getVisibility() == View.VISIBLE;
		if (emoticonsPanel != null) {
			emoticonsPanel.setVisibility(View.GONE);
		}
		if (attachPanel != null) {
			attachPanel.setVisibility(View.GONE);
		}
		panel.setVisibility(open ? View.GONE : View.VISIBLE);
		placeholder.setVisibility(open ? View.GONE : View.VISIBLE);
	}

	/**
	 * Shows the map or info panel in place of the messages; null shows the messages.
	 */
	private void showTab(View panel) {
		if (mapPanel != null) {
			mapPanel.setVisibility(View.GONE);
		}
		if (infoPanel != null) {
			infoPanel.setVisibility(View.GONE);
		}
		// The message list and the edit line are shown and hidden together.
		int messagesVisibility = panel == null ? View.VISIBLE : View.GONE;
		messagesList.setVisibility(messagesVisibility);
		findViewById(R.id.create_message_layout).setVisibility(messagesVisibility);
		if (panel != null) {
			panel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A negative index appends to the placeholder. Otherwise the panel is inserted at the given
	 * position with height 0 and weight 1, taking the list's space in its parent.
	 */
	private View inflatePanel(int layout, ViewGroup parent, int index) {
		View panel = LayoutInflater.from(this).inflate(layout, parent, false);
		// shown by showPanel or showTab
		panel.setVisibility(View.GONE);
		if (index < 0) {
			parent.addView(panel);
		} else {
			parent.addView(panel, index, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		}
		return panel;
	}

	private View getEmoticonsPanel() {
		if (emoticonsPanel == null) {
			emoticonsPanel = inflatePanel(R.layout.emoticons_layout, (ViewGroup) placeholder, -1);
			final EmoticonsAdapter emoticonsAdapter = new EmoticonsAdapter(this);
			GridView grid = (GridView) emoticonsPanel.findViewById(R.id.emoji_grid);
			grid.setAdapter(emoticonsAdapter);
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// With no cursor, the selection is -1 and is clamped to 0. min and max handle
					// a selection made backwards, so the emoticon replaces the selected text or is
					// inserted at the cursor.
					int start = Math.max(editMessageView.getSelectionStart(), 0);
					int end = Math.max(editMessageView.getSelectionEnd(), 0);
					editMessageView.getText().replace(Math.min(start, end), Math.max(start, end), emoticonsAdapter.getSimbol(position));
				}
			});
		}
		return emoticonsPanel;
	}

	private View getAttachPanel() {
		if (attachPanel == null) {
			attachPanel = inflatePanel(R.layout.attach_media_grid_layout, (ViewGroup) placeholder, -1);
			View.OnClickListener listener = new View.OnClickListener() {
				public void onClick(View v) {
					// The panel closes before the chosen app or screen opens.
					placeholder.setVisibility(View.GONE);
					startAttach(v.getId());
				}
			};
			int[] ids = {R.id.take_photo, R.id.choose_photo, R.id.google_images, R.id.record_video, R.id.choose_video, R.id.record_audio};
			for (int id : ids) {
				attachPanel.findViewById(id).setOnClickListener(listener);
			}
			StateSwitcher switcher = (StateSwitcher) attachPanel.findViewById(R.id.message_location_switcher);
			// The switcher reports taps to onTouchSwitcherListener, or to
			// onTouchSwitcherListenerDisabled when it can't switch.
			switcher.setSwitcherTouchListener(this);
			boolean available = locationAllowed();
			// When location is not allowed, the switcher is locked and shown off, whatever the
			// thread's setting.
			switcher.setCanSwitch(available);
			switcher.setCurrentState(available && messageThreadItem.sendLocation);
			updateLocationSwitcher();
		}
		return attachPanel;
	}

	/**
	 * Location goes with messages only while the app settings allow it and a provider is on.
	 */
	private boolean locationAllowed() {
		// geo_location defaults to true, so only an explicit setting or a missing provider turns
		// location off.
		return SharedPreferencesHelper.getInstance(this).getPreferences().getBoolean("geo_location", true) && locationHelper.isLocationAvailable(this);
	}

	private void updateLocationSwitcher() {
		if (attachPanel != null) {
			// The icon and text show location as on only when the thread wants it and it is
			// allowed now.
			boolean on = messageThreadItem.sendLocation && locationAllowed();
			((ImageView) attachPanel.findViewById(R.id.location_switcher_image)).setImageResource(on ? R.drawable.location_on : R.drawable.location_off);
			((TextView) attachPanel.findViewById(R.id.location_switcher_text)).setText(on ? R.string.turn_off_location : R.string.turn_on_location);
		}
	}

	private View getMapPanel() {
		if (mapPanel == null) {
			ViewGroup content = (ViewGroup) messagesList.getParent();
			// Inserted at the list's index, so it fills the same space as the list while showTab
			// hides the list.
			mapPanel = inflatePanel(R.layout.message_thread_map_layout, content, content.indexOfChild(messagesList));
		}
		// Markers are rebuilt on each opening, so new shared locations appear.
		showLocations((MapView) mapPanel.findViewById(R.id.thread_map_view));
		return mapPanel;
	}

	private View getInfoPanel() {
		if (infoPanel == null) {
			ViewGroup content = (ViewGroup) messagesList.getParent();
			infoPanel = inflatePanel(R.layout.message_thread_name_layout, content, content.indexOfChild(messagesList));
			final EditText nameView = (EditText) infoPanel.findViewById(R.id.message_thread_name);
			nameView.setText(messageThreadItem.name);
			nameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						// Only the keyboard's done action renames, using the trimmed text;
						// renameGroup ignores blank or unchanged names.
						renameGroup(nameView.getText().toString().trim());
						return true;
					}
					return false;
				}
			});
			infoPanel.findViewById(R.id.change_avatar).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					chooseAvatar();
				}
			});
			infoPanel.findViewById(R.id.show_media).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(MessageThreadActivity.this, MediaPreviewActivity.class);
					intent.putExtra("message_thread_id", messageThreadId);
					startActivity(intent);
				}
			});
		}
		return infoPanel;
	}

	/**
	 * The group's picture comes from the camera, the gallery or a web image, as the own avatar's
	 * does, on the thread's own request codes.
	 */
	private void chooseAvatar() {
		CharSequence[] items = { getString(R.string.take_photo), getString(R.string.choose_photo), getString(R.string.google_image) };
		new AlertDialog.Builder(this).setTitle(R.string.change_avatar).setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Item 2 is the web search; 0 is the camera and 1 the gallery.
				if (item == 2) {
					googleImageAvatar(null);
					return;
				}
				Intent intent = item == 0 ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE) : pick("image/*");
				try {
					startActivityForResult(intent, item == 0 ? ActivityRequests.TAKE_PHOTO_AVATAR : ActivityRequests.CHOOSE_PHOTO_AVATAR);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		}).show();
	}

	/**
	 * The crop screen stores the picture as this thread's avatar, which the service uploads and
	 * announces to the members.
	 */
	private void cropAvatar(Intent data, String type) {
		Intent intent = new Intent(this, CropImageActivity.class);
		// The picker's result intent is passed on whole, together with the source type.
		intent.putExtra("data", data);
		intent.putExtra("type", type);
		intent.putExtra("message_thread_id", messageThreadId);
		startActivityForResult(intent, ActivityRequests.CROP_IMAGE_THREAD);
	}

	/**
	 * One marker per shared location of the thread's members.
	 */
	private void showLocations(MapView mapView) {
		// Previous markers are removed before this thread's locations are added again.
		mapOverlays = mapView.getOverlays();
		mapOverlays.clear();
		LocationItem[] locations = getDBHelper().getLocationsForThreadWithThreadId(messageThreadId);
		if (locations == null || locations.length == 0) {
			return;
		}
		PingMeItemizedOverlay overlay = new PingMeItemizedOverlay(
				getResources().getDrawable(R.drawable.tab_shape_dark),
				getResources().getDrawable(R.drawable.avatar_small));
		for (LocationItem locationItem : locations) {
			UserItem user = getDBHelper().getUserItemWithId(locationItem.userItemId);
			String name = user != null ? user.getVisibleName() : getString(R.string.you);
			// Degrees become the integer micro-degrees GeoPoint takes: 48.8566 gives 48856600.
			GeoPoint point = new GeoPoint((int) (locationItem.latitude * 1E6), (int) (locationItem.longitude * 1E6));
			overlay.addOverlayItem(new OverlayItem(point, name, ""), null);
		}
		mapOverlays.add(overlay);
		// A span of at least 10000 micro-degrees, that is 0.01 degree, keeps a single marker from
		// zooming in as far as the map allows.
		mapView.getController().zoomToSpan(Math.max(overlay.getLatSpanE6(), 10000), Math.max(overlay.getLonSpanE6(), 10000));
		mapView.getController().animateTo(overlay.getCenter());
	}

	private void startAttach(int id) {
		Intent intent = null;
		int request = 0;
		if (id == R.id.take_photo) {
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			request = ActivityRequests.TAKE_PHOTO;
		} else if (id == R.id.choose_photo) {
			intent = pick("image/*");
			request = ActivityRequests.CHOOSE_PHOTO;
		} else if (id == R.id.google_images) {
			googleImage(null);
			return;
		} else if (id == R.id.record_video) {
			intent = VideoManager.createVideoCaptureIntent(this);
			request = ActivityRequests.SHOOT_VIDEO;
		} else if (id == R.id.choose_video) {
			intent = pick("video/*");
			request = ActivityRequests.CHOOSE_VIDEO;
		} else if (id == R.id.record_audio) {
			intent = new Intent(this, RecordAudioActivity.class);
			request = ActivityRequests.RECORD_AUDIO;
		}
		try {
			// A device with no app for the request leaves the screen as it is and only logs.
			startActivityForResult(intent, request);
		} catch (ActivityNotFoundException e) {
			Logger.error(this, "No activity for attach request " + request);
		}
	}

	/** A device app's picker of the given content type. */
	private static Intent pick(String type) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		// Limits the picker to content that can be opened as a stream.
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType(type);
		return intent;
	}

	private void confirmImage(Intent data, String type) {
		Intent intent = new Intent(this, ConfirmInsertImageActivity.class);
		intent.putExtra("data", data);
		intent.putExtra("type", type);
		startActivityForResult(intent, ActivityRequests.IMAGE_INSERT_CONFIRM);
	}

	/**
	 * The confirmed image is stored in the media cache as "<uuid>_normal"; the task adds the image
	 * and its preview to the draft and reports 2.
	 */
	private void attachImage(String fileName) {
		// The cache name doubles as the media's external id in newMediaItem.
		String name = BaseDBObject.createUUID() + "_normal";
		MediaItem mediaItem = storeMedia(fileName, name, MediaItem.IMAGE);
		if (mediaItem != null) {
			// Earlier media is removed first, so the draft holds one image, audio or video at a
			// time.
			removeMedia();
			new AddImageToMessageAsyncTask().execute(getHandler(), name, draftItem);
		}
	}

	/**
	 * Audio (container 4, "audio") or video (container 5, "video" plus a "preview" frame when one
	 * can be made) replaces the draft's media.
	 */
	private void attachMedia(String path, int containerType) {
		if (path == null) {
			return;
		}
		boolean video = containerType == ContainerItem.TYPE_VIDEO;
		// The extension follows the kind: .mp4 for video, .3gp for audio.
		String name = BaseDBObject.createUUID() + (video ? ".mp4" : ".3gp");
		MediaItem mediaItem = storeMedia(path, name, video ? MediaItem.VIDEO : MediaItem.AUDIO);
		if (mediaItem == null) {
			showToast(getString(video ? R.string.video_error : R.string.error_while_recording_audio), Toast.LENGTH_SHORT);
			return;
		}
		removeMedia();
		// The draft is stored first, so it has the _id the container refers to.
		draftItem.insertOrUpdate();
		ContainerItem containerItem = new ContainerItem(getDBHelper());
		containerItem.containerType = containerType;
		containerItem.parentContainerItemId = -1;
		containerItem.messageItemId = draftItem._id;
		addProperty(containerItem, video ? "video" : "audio", name, mediaItem._id);
		if (video) {
			// A null frame means the video container has no preview or ratio properties.
			Bitmap frame = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
			if (frame != null) {
				String previewName = BaseDBObject.createUUID() + "_preview";
				CacheManager cacheManager = new CacheManager();
				cacheManager.saveBitmap(previewName, frame, CacheManager.TYPE.MEDIA);
				MediaItem previewItem = newMediaItem(previewName, MediaItem.IMAGE);
				addProperty(containerItem, "preview", previewName, previewItem._id);
				// For example, a 320 by 240 frame stores a ratio of 1.3333334.
				addProperty(containerItem, "ratio", String.valueOf((float) frame.getWidth() / frame.getHeight()), -1);
			}
		}
		containerItem.insertOrUpdate();
		draftItem.addContainerItem(containerItem);
		updateAttached();
	}

	private void removeMedia() {
		// A location container on the draft is not one of these types and stays.
		int[] types = {ContainerItem.TYPE_IMAGE, ContainerItem.TYPE_AUDIO, ContainerItem.TYPE_VIDEO};
		for (int type : types) {
			ContainerItem item = draftItem.getContainerWithType(type);
			if (item != null) {
				draftItem.removeContainerItem(item);
			}
		}
	}

	private void addProperty(ContainerItem containerItem, String key, String value, long mediaItemId) {
		ContainerProperty property = new ContainerProperty(getDBHelper());
		property.key = key;
		property.value = value;
		// Plain values pass -1; file properties carry their MediaItem's id.
		property.mediaItemId = mediaItemId;
		containerItem.addContainerProperty(property);
	}

	/**
	 * Copies a file into the media cache under name and records it as not uploaded media of the
	 * main user; null when the file can't be copied.
	 */
	private MediaItem storeMedia(String path, String name, int type) {
		File file = new File(path);
		// A missing source file or a failed copy returns null without creating a MediaItem.
		if (!file.exists() || !new CacheManager().saveMedia(name, file, false)) {
			Logger.error(this, "Media file not stored: " + path);
			return null;
		}
		return newMediaItem(name, type);
	}

	private MediaItem newMediaItem(String name, int type) {
		MainUserItem mainUser = getDBHelper().getCurrentMainUser();
		MediaItem mediaItem = new MediaItem(getDBHelper());
		mediaItem.extMediaId = name;
		mediaItem.extCreatorId = mainUser.extUserId;
		mediaItem.mainUserItemId = mainUser._id;
		// The stored bucket is set only when one is found.
		String bucket = CommonUtils.getFromKeyStore("bucket");
		if (bucket != null) {
			mediaItem.extBucketId = bucket;
		}
		mediaItem.type = type;
		// The file is already local but not yet uploaded.
		mediaItem.loaded = true;
		mediaItem.uploaded = false;
		mediaItem.lastGetDate = DateHelper.getCurrentTimeStamp();
		mediaItem.insertOrUpdate();
		return mediaItem;
	}

	private String getPathForUri(Uri uri, String column) {
		String path = null;
		try {
			Cursor cursor = getContentResolver().query(uri, new String[]{column}, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					path = cursor.getString(0);
				}
				cursor.close();
			}
		} catch (Exception e) {
			Logger.error(this, "" + e.getMessage());
		}
		// Falls back to the uri's own path when no row, no column value or an error occurs.
		return path != null ? path : uri.getPath();
	}

	private void requestLocation() {
		locationHelper.getLocation(this, new LocationHelper.LocationResult() {
			public void gotLocation(Location newLocation) {
				// A null result keeps the last known location.
				if (newLocation != null) {
					location = newLocation;
				}
			}
		});
	}

	/**
	 * The member is added here and the whole member list goes to the server with the group name.
	 */
	private void addUser(long userItemId) {
		UserItem user = getDBHelper().getUserItemWithId(userItemId);
		if (user == null) {
			return;
		}
		// The relation is created only when missing, so adding an existing member doesn't
		// duplicate it.
		if (getDBHelper().getUserRelsWithIDs(user._id, messageThreadId) == null) {
			UserThreadRels rels = new UserThreadRels(getDBHelper());
			rels.messageThreadId = messageThreadId;
			rels.userItemId = user._id;
			rels.insertOrUpdate();
		}
		// The current name goes along, so the server receives the full member list together with
		// the unchanged name.
		sendGroup(messageThreadItem.name);
		updateTitle();
	}

	private void renameGroup(String name) {
		// An empty or unchanged name sends nothing.
		if (name.length() == 0 || name.equals(messageThreadItem.name)) {
			return;
		}
		sendGroup(name);
	}

	private void sendGroup(String name) {
		showProgress("");
		// The progress shown here is hidden by the handler's 34 and 35 cases.
		new GroupAsynkTask(this, getDBHelper()).execute(name, getDBHelper().getUserItemsWithThreadId(messageThreadId), messageThreadItem.extMessageThreadId);
	}

	/**
	 * A tapped row with an image opens it in MediaItemsActivity.
	 */
	private void openImage(int position) {
		// The adapter returns its cursor moved to the tapped row.
		Cursor cursor = (Cursor) adapter.getItem(position);
		if (cursor == null) {
			return;
		}
		MessageItem messageItem = getDBHelper().getMessageItemWithId(((DBHelper.MessageInfoCursor) cursor).getColMessageItemId());
		ContainerItem image = messageItem == null ? null : messageItem.getContainerWithType(ContainerItem.TYPE_IMAGE);
		if (image != null) {
			Intent intent = new Intent(this, MediaItemsActivity.class);
			// The container's row id is passed boxed as a Long extra.
			intent.putExtra("container_item", Long.valueOf(image._id));
			startActivity(intent);
		}
	}

	/**
	 * Plays a received audio in its dialog; it is fetched from the store first unless cached.
	 */
	private void playAudio(MediaItem audioItem) {
		// Dismissing the old dialog also stops its playback through that dialog's dismiss
		// listener.
		if (audioDialog != null) {
			audioDialog.dismiss();
		}
		audioDialog = new Dialog(this);
		audioDialog.setTitle(R.string.audio_player);
		audioDialog.setContentView(R.layout.audio_play_layout);
		final ImageView playButton = (ImageView) audioDialog.findViewById(R.id.audio_play_button);
		final AudioPlayerHelper.AudioListener listener = new AudioPlayerHelper.AudioListener() {
			public void onContentPlayingFinished() {
				playButton.setImageResource(R.drawable.play_audio_icon);
			}
		};
		audioDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				AudioPlayerHelper.getInstance().stopPlaying();
			}
		});
		audioDialog.show();
		// The button shows stop while loading and playing; the listener sets it back to play when
		// playback ends.
		playButton.setImageResource(R.drawable.stop_audio_icon);
		new MediaDownloader().downloadAudio(audioItem.extMediaId, audioDialog, audioItem.extBucketId, audioItem.extCreatorId, listener, this,
				new AudioDownloaderTask.OnLoadListener() {
					public void onLoaded(File audio) {
						// Playback starts only once the file is available locally.
						AudioPlayerHelper.getInstance().playContent(audio, listener);
					}

					public void onFailed() {
						// A failed download closes the dialog, and its dismiss listener stops the
						// player.
						if (audioDialog != null) {
							audioDialog.dismiss();
						}
					}
				});
	}
}
