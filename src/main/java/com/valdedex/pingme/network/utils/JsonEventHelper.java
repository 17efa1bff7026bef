/*
 * Turns newline-separated JSON server events into local database updates. Text chunks come in
 * through addLineToBuffer, which rebuilds complete lines, parses those starting with "{" and
 * queues them; addJsonObject and addJsonArray feed the same queue. A dedicated looper thread,
 * started by the private constructor and reached through the singleton from getInstance, drains
 * the queue and passes each object to parseJson. parseJson picks a branch by the "proc" key,
 * writes users, threads, messages, avatars and news rows through DBHelper, may start network
 * tasks, and records the event_id so most branches skip a repeat of the same event. Typing
 * indicators are removed by delayed messages on the same handler.
 */
package com.valdedex.pingme.network.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.valdedex.pingme.PingMeApplication;
import com.valdedex.pingme.R;
import com.valdedex.pingme.VideoManager;
import com.valdedex.pingme.common.AvatarItem;
import com.valdedex.pingme.common.ContainerItem;
import com.valdedex.pingme.common.ContainerProperty;
import com.valdedex.pingme.common.EventId;
import com.valdedex.pingme.common.LocationItem;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.MediaItem;
import com.valdedex.pingme.common.MessageInfoItem;
import com.valdedex.pingme.common.MessageItem;
import com.valdedex.pingme.common.MessageThreadItem;
import com.valdedex.pingme.common.NewsItem;
import com.valdedex.pingme.common.UserIdentifierItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.common.UserThreadRels;
import com.valdedex.pingme.common.json.NetworkCommandJson;
import com.valdedex.pingme.network.GetMediaAsynkTask;
import com.valdedex.pingme.network.SendCommandAsyncTask;
import com.valdedex.pingme.network.UserGetAsynkTask;
import com.valdedex.pingme.network.contacts.PmeContactsAsyncTask;
import com.valdedex.pingme.network.contacts.SearchInContactsAsyncTask;
import com.valdedex.pingme.network.contacts.SearchInFBContactsAsyncTask;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.DateHelper;
import com.valdedex.pingme.utils.FacebookAvatarManager;
import com.valdedex.pingme.utils.FacebookManager;
import com.valdedex.pingme.utils.Logger;
import com.valdedex.pingme.utils.PingMeNotificationManager;
import com.valdedex.pingme.utils.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.StringTokenizer;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class which parses jsons containing server events.
 * Incoming jsons are queued and handled one by one on a background
 * looper thread; method parseJson stores the information obtained
 * from each json in the local database.
 */
public class JsonEventHelper {

	/**
	 * Handler message code telling the looper thread to take the next queued event and parse it;
	 * handleMessage re-sends it while the queue still holds objects.
	 */
	private static final int DISPATCH_JSON_OBJECT = 1;
	/**
	 * Handler message code for the delayed removal of a typing indicator; its obj carries a
	 * two-element array of the local thread id followed by the local user id.
	 */
	private static final int TYPE_DISABLE = 2;

	/**
	 * Delay in milliseconds passed to sendMessageDelayed: each typing event schedules one removal
	 * check 5000 ms after it is handled.
	 */
	private static final int TYPING_DELAY = 5000;

	/**
	 * Single shared helper, created by the three-argument getInstance; the no-argument getInstance
	 * returns null until that has run once.
	 */
	private static JsonEventHelper instance;

	/**
	 * Used for shared preferences, string resources, notifications and the network tasks that the
	 * parser starts.
	 */
	private Context context;

	/**
	 * Runs on the looper thread created in the constructor, so queued events and typing removals
	 * are handled one at a time, in the order their messages reach the looper.
	 */
	private class JsonHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISPATCH_JSON_OBJECT:
				// May be null when an earlier dispatch message already drained the queue, because
				// every added object posts its own dispatch message; parseJson returns at once on
				// null.
				JSONObject jsonObject = pollNextJsonObject();
				// Parse errors and runtime failures such as bad casts end only the current event,
				// and later events are still handled. The event id is stored only at the end of
				// parseJson, so an event that throws is not recorded as handled.
				try {
					parseJson(jsonObject);
				} catch (JSONException e) {
					Logger.error(this, "" + e.getMessage());
				} catch (RuntimeException e) {
					Logger.error(this, "" + e.getMessage());
				}
				// One dispatch message can stand for many queued objects, since addJsonArray posts
				// a single one for the whole array, so the handler chains a new message until the
				// queue is empty.
				if (jsonObjectsQueue.size() != 0) {
					sendEmptyMessage(DISPATCH_JSON_OBJECT);
				}
				break;
			case TYPE_DISABLE:
				if (msg.obj != null) {
					// Filled by the typing branch as {group._id, from._id}, both local database
					// ids.
					long[] ids = (long[]) msg.obj;

					// Only a typing row that still exists is removed; if a real message from this
					// user in this thread arrived meanwhile, the message branch has already
					// deleted the row and this lookup finds nothing.
					MessageInfoItem info = dbHelper.getMessageInfoTypingForThreadAndUserId(ids[0], ids[1]);
					
					// if 'info' is still 'typing' item, remove it
					if (info != null) {

						// The placeholder message created with the typing row is deleted first,
						// then the info row itself, so no empty message is left in the thread.
						MessageItem messageItem = dbHelper.getMessageItemWithId(info.messageItemId);
						if (messageItem != null) {
							messageItem.delete();
						}
						info.delete();
					}
				}
				break;
			}
		}
	}

	/**
	 * Assigned on the looper thread; the constructor blocks on a latch until it is set, so a
	 * helper returned by getInstance already has its handler.
	 */
	private JsonHandler handler;
	/**
	 * Every read and write of the parser goes through this helper, and it is also handed to the
	 * async tasks started from here.
	 */
	private DBHelper dbHelper;

	/**
	 * Shared between the threads that add events and the looper thread that polls them; adding and
	 * polling happen in synchronized methods of this object.
	 */
	private Queue<JSONObject> jsonObjectsQueue = new LinkedList<JSONObject>();

	/**
	 * Holds the trailing part of the last chunk passed to addLineToBuffer when that chunk did not
	 * end with "\r\n"; null when nothing is pending.
	 */
	private StringBuilder unfinishedBuilder;

	/**
	 * Last friend-list updater started by an fb_update event; kept so that a new one is started
	 * only when none exists or the previous one reports it is finished.
	 */
	private FacebookManager facebookManager;

	private JsonEventHelper(DBHelper dbHelper, Context context) {
		// The looper and handler live on this dedicated thread, so all event parsing and database
		// writes run there in queue order. handler is assigned on that thread, and the
		// constructor waits until it is set.
		final CountDownLatch handlerReady = new CountDownLatch(1);
		new Thread() {

			@Override
			public void run() {
				// Looper.prepare must run before the Handler is built, because a Handler binds to
				// the looper of the thread that constructs it.
				Looper.prepare();
				handler = new JsonHandler();
				// Released before Looper.loop, which does not return while the looper runs;
				// counting down after it would leave the constructor waiting forever.
				handlerReady.countDown();
				Looper.loop();
			}
		}.start();

		this.dbHelper = dbHelper;
		this.context = context;
		try {
			// Blocks the calling thread until handler is assigned; if this wait is interrupted,
			// the interrupt flag is restored and the constructor returns without waiting further.
			handlerReady.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Returns the JsonEventHelper of the application, creating it on the
	 * first call
	 * 
	 * @param app
	 *            application object for which the helper is created
	 * @return the helper object
	 */
	public static JsonEventHelper getInstance(DBHelper dbHelper,
			Context context, PingMeApplication app) {
		// The first call fixes dbHelper and context for the life of the process; later calls
		// return the existing helper whatever they pass.
		if (instance == null)
			instance = new JsonEventHelper(dbHelper, context);
		return instance;
	}

	/**
	 * Returns null if the three-argument getInstance has not been called yet.
	 */
	public static JsonEventHelper getInstance() {
		return instance;
	}

	/**
	 * Used by the typing branch to schedule the delayed TYPE_DISABLE message on the looper thread.
	 */
	public JsonHandler getHandler() {
		return handler;
	}

	/**
	 * Parses incoming json and stores information obtained from the json
	 * in the local database. This method does nothing if incoming json
	 * object is null or does not contain "proc" field.
	 * 
	 * @param incomingJson
	 *            incoming json from server which is to be parsed
	 * @throws JSONException
	 */
	public void parseJson(JSONObject incomingJson) throws JSONException {

		// Covers the null that pollNextJsonObject returns for an empty queue.
		if (incomingJson == null) {
			return;
		}
		if (incomingJson.has("proc")) {

			// A "proc" value that is not a String fails this cast and the handler logs it; a
			// string that matches no branch below goes straight to storing the event id.
			String procKey = (String) incomingJson.get("proc");
			// Events without "event_id" keep the empty string, are never treated as repeats and
			// are never recorded.
			String eventId = "";

			if (incomingJson.has("event_id")) {
				eventId = (String) incomingJson.get("event_id");
			}

			// True when this event_id was stored by an earlier call; every branch except fb_update
			// and typing then does nothing, so a re-sent event is not applied twice.
			boolean isPing = false;
			if (!eventId.equals("")) {
				int eventIdCount = dbHelper.getEventIdWithIdValueCount(eventId);
				if (eventIdCount > 0) {
					// this event has already been handled
					isPing = true;
				}
			}
			// A stored row is reused when present, so a repeat resets its state to NONE instead of
			// adding a second row; a new EventId is built only for an unseen id. It is saved only
			// at the very end, after the branch has run without throwing or returning early.
			EventId eventIdItem = null;
			if (eventId != null && !"".equals(eventId)) {
				eventIdItem = dbHelper.getEventIdObjectWithIdValue(eventId);
				if (eventIdItem == null) {
					eventIdItem = new EventId(dbHelper);
				}
				eventIdItem.eventId = eventId;
				eventIdItem.state = EventId.NONE;
			}

			// Delivery and read receipts for messages already stored locally; a receipt for an
			// unknown server message id changes nothing.
			if ("message_status".equals(procKey)
					&& isPing == false) {

				if (incomingJson.has("status")) {
					Object statusObject = incomingJson
							.get("status");
					// Only a string status is applied; an integer status leaves the info row
					// untouched.
					if (!(statusObject instanceof Integer)
							&& statusObject instanceof String) {

						if (incomingJson.has("message_id")) {
							Object messageIdObject = incomingJson
									.get("message_id");

							String messageId = (String) messageIdObject;
							// The server message id leads to the local message and then to its
							// info row; nothing happens if either is not stored.
							MessageItem messageItem = dbHelper
									.getMessageItemWithExtMessageId(messageId);
							if (messageItem != null) {

								MessageInfoItem messageInfo = dbHelper
										.getMessageInfoForMessageItemId(messageItem._id);
								if (messageInfo != null) {

									// Any string other than "D" or "R" still reaches
									// insertOrUpdate below with the state unchanged.
									if (statusObject
											.equals("D")) {
										// a message already marked as read
										// stays read
										if (messageInfo.state != MessageInfoItem.READ) {
											messageInfo.state = MessageInfoItem.DELIVERED;
										}
									} else if (statusObject
											.equals("R")) {
										messageInfo.state = MessageInfoItem.READ;
									}
									messageInfo.insertOrUpdate();
								}
							}
						}
					}
				}

			} else if ("get_media".equals(procKey)
					&& isPing == false) {

				// this is a 'video sending information'
				ContainerItem container = new ContainerItem(dbHelper);
				// The container collects one property row per piece of data in the event: the
				// video id, the converted video link and the converted preview link, each saved on
				// its own before it is attached.
				container.containerType = ContainerItem.TYPE_VIDEO;

				// Stays null when the event has no video.id; the container is still saved and
				// handed to VideoManager with a null id.
				String videoId = null;

				if (incomingJson.has("video")) {

					JSONObject videoObject = (JSONObject) incomingJson
							.get("video");

					if (videoObject.has("id")) {
						// A non-string video.id throws here and ends the whole event, because this
						// part has no try block, unlike the thumbnail part.
						videoId = (String) videoObject.get("id");

						ContainerProperty containerProperty = new ContainerProperty(
								dbHelper);
						containerProperty.key = "id";
						containerProperty.value = videoId;
						containerProperty.insertOrUpdate();
						if (container != null) {
							container.addContainerProperty(containerProperty);
						}
					}

					if (videoObject.has("url")) {

						String videoUrl = (String) videoObject
								.get("url");

						// Creates a media record for the current main user and the URL; the
						// trailing argument is 3 here and 4 in the preview call below. When it
						// returns null, no converted_video property is stored.
						MediaItem videoMediaItem = GetMediaAsynkTask
								.createMediaFile(dbHelper.getCurrentMainUser(),
										videoUrl, 3);

						if (videoMediaItem != null) {
							// save link to the converted video
							ContainerProperty containerProperty = new ContainerProperty(
									dbHelper);
							containerProperty.key = "converted_video";
							containerProperty.value = videoUrl;
							containerProperty.mediaItemId = videoMediaItem._id;
							containerProperty.insertOrUpdate();
							if (container != null) {
								container.addContainerProperty(containerProperty);
							}
						}
					}
				}

				// The thumbnail part is wrapped in a catch-all, so a malformed thumbnail is
				// ignored and the video data already gathered is still saved.
				if (incomingJson.has("thumbnail")) {

					try {
						JSONObject thumbnailObject = (JSONObject) incomingJson
								.get("thumbnail");

						if (thumbnailObject.has("url")) {

							String videoUrl = (String) thumbnailObject
									.get("url");

							MediaItem videoMediaItem = GetMediaAsynkTask
									.createMediaFile(
											dbHelper.getCurrentMainUser(),
											videoUrl, 4);

							if (videoMediaItem != null) {
								// save link to the converted preview
								ContainerProperty containerProperty = new ContainerProperty(
										dbHelper);
								containerProperty.key = "converted_preview";
								containerProperty.value = videoUrl;
								containerProperty.mediaItemId = videoMediaItem._id;
								containerProperty.insertOrUpdate();
								if (container != null) {
									container
											.addContainerProperty(containerProperty);
								}
							}
						}
					} catch (Exception e) {
					}
				}

				// Saved after all properties are attached; VideoManager receives the stored
				// container together with the video id.
				container.insertOrUpdate();
				VideoManager.storeEvent(videoId, container);

			} else if ("last_seen".equals(procKey)
					&& isPing == false) {

				// this is 'seen_at' event
				if (incomingJson.has("from")) {
					// "from" must be an Integer; a sender id of another type throws here and the
					// event is dropped.
					int extUserId = (Integer) incomingJson
							.get("from");

					UserItem userItem = dbHelper
							.getUserItemWithExtUserId(extUserId);
					// Unknown senders are ignored in this branch; nothing creates a user here.
					if (userItem != null && incomingJson.has("state")) {
						JSONObject stateObject = (JSONObject) incomingJson
								.get("state");
						if (stateObject.has("seen_at")
								&& stateObject.get("seen_at") instanceof String) {
							String seenAt = (String) stateObject
									.get("seen_at");
							if (seenAt != null) {
								userItem.seenAt = seenAt;
							}
						}
						// This save runs with the class-wide disabled flag of UserItem set, and
						// the flag is cleared straight after, so it applies to this one save only.
						UserItem.setDisabled(true);
						userItem.insertOrUpdate();
						UserItem.setDisabled(false);
					}
				}

			} else if ("user_set".equals(procKey)
					&& isPing == false) {

				if (incomingJson.has("from")) {
					int extUserId = (Integer) incomingJson
							.get("from");

					UserItem userItem = dbHelper
							.getUserItemWithExtUserId(extUserId);
					
					// Timestamp for the news rows below: created_at first, replaced by updated_at
					// when both are present, and the current time when neither is. Example: an
					// event carrying only created_at dates its news by created_at.
					String updatedAt = null;
					if (incomingJson.has("created_at")) {
						updatedAt = (String) incomingJson
								.get("created_at");
					}

					if (incomingJson.has("updated_at")) {
						updatedAt = (String) incomingJson
								.get("updated_at");
					}
					if (updatedAt == null) {
						updatedAt = DateHelper.getCurrentTimeStamp();
					}
					// updatedAt is computed even for an unknown user, but nothing else happens
					// when the user is not stored locally.
					if (userItem != null) {

						if (incomingJson.has("state")) {
							JSONObject stateObject = (JSONObject) incomingJson
									.get("state");

							if (stateObject.has("status")) {
								userItem.status = (String) stateObject
										.get("status");
								// send status news
								NewsItem news = new NewsItem(dbHelper);
								news.date = updatedAt;
								news.type = NewsItem.SHOW_PROFILE_STATUS;
								news.title = userItem.status;
								news.text = "";
								news.content = String.valueOf(userItem._id);
								news.unread = true;
								// The news row is always stored; only the "show_news" flag depends
								// on the "show_status_changes" preference, which defaults to true.
								if (SharedPreferencesHelper
										.getInstance(context)
										.getPreferences()
										.getBoolean("show_status_changes", true)) {
									SharedPreferencesHelper.getInstance(
											context).putPreference("show_news",
											true);
								}
								news.insertOrUpdate();
							}

							if (stateObject.has("seen_at")
									&& stateObject.get("seen_at") instanceof String) {
								String seenAt = (String) stateObject
										.get("seen_at");
								if (seenAt != null) {
									userItem.seenAt = seenAt;
								}
							}

							// A non-integer color throws here and ends the event before the user
							// is saved at the end of this block.
							if (stateObject.has("color")) {
								userItem.outgoingColor = (Integer) stateObject
										.get("color");
							}

							if (stateObject.has("use_fb_avatar")) {

								userItem.useFbAvatar = (Boolean) stateObject
										.get("use_fb_avatar");

								// An avatar news row is added only when the fb avatar flag is
								// switched on; switching it off adds none.
								if (userItem.useFbAvatar) {
									NewsItem news = new NewsItem(dbHelper);
									news.date = updatedAt;
									news.type = NewsItem.SHOW_PROFILE_AVATAR;
									news.title = "";
									news.text = "";
									news.content = String.valueOf(userItem._id);
									news.unread = true;
									if (SharedPreferencesHelper
											.getInstance(context)
											.getPreferences()
											.getBoolean("show_avatar_changes",
													true)) {
										SharedPreferencesHelper.getInstance(
												context).putPreference(
												"show_news", true);
									}
									news.insertOrUpdate();
								}
							}

							if (stateObject.has("avatar_id")) {

								String avatarId = (String) stateObject
										.get("avatar_id");

								// One avatar row per user is kept: an existing one is updated in
								// place, otherwise a new one is created.
								AvatarItem avatarItem = dbHelper
										.getAvatarItemForUserId(userItem._id);
								if (avatarItem == null) {
									avatarItem = new AvatarItem(dbHelper);
								}

								// The default bucket comes from the key store and is replaced by
								// state.avatar_bucket when the event carries one.
								String bucket = CommonUtils
										.getFromKeyStore("bucket");
								if (stateObject.has("avatar_bucket")) {
									bucket = (String) stateObject
											.get("avatar_bucket");
								}

								avatarItem.extAvatarId = avatarId;
								avatarItem.userItemId = userItem._id;
								avatarItem.mainUserId = dbHelper
										.getCurrentMainUser()._id;
								avatarItem.extBucketId = bucket;
								avatarItem.insertOrUpdate();

								// A new avatar id produces news only when useFbAvatar is not true
								// at this point, which includes a value set earlier in this same
								// event.
								if (userItem.useFbAvatar != true) {
									NewsItem news = new NewsItem(dbHelper);
									news.date = updatedAt;
									news.type = NewsItem.SHOW_PROFILE_AVATAR;
									news.title = "";
									news.text = "";
									news.content = String.valueOf(userItem._id);
									news.unread = true;
									if (SharedPreferencesHelper
											.getInstance(context)
											.getPreferences()
											.getBoolean("show_avatar_changes",
													true)) {
										SharedPreferencesHelper.getInstance(
												context).putPreference(
												"show_news", true);
									}
									news.insertOrUpdate();
								}
							}

							// All state changes above are written in one save after the whole
							// state object has been read.
							userItem.insertOrUpdate();
						}

						// base is applied after state and saved separately; names are stored
						// untrimmed here, unlike in user_get and friend_registration.
						if (incomingJson.has("base")) {
							JSONObject baseObject = (JSONObject) incomingJson
									.get("base");

							if (baseObject.has("first_name")) {
								userItem.firstName = (String) baseObject
										.get("first_name");
							}
							if (baseObject.has("last_name")) {
								userItem.lastName = (String) baseObject
										.get("last_name");
							}
							if (baseObject.has("fb_id")) {
								// fb_id may be a number or a string in the JSON; String.valueOf
								// stores either as text.
								userItem.fbId = String.valueOf(baseObject
										.get("fb_id"));
							}
							userItem.insertOrUpdate();
						}

						// reset computed names of the user's threads
						List<MessageThreadItem> threads = dbHelper
								.getMessageThreadsWithUser(userItem._id);
						if (threads != null) {
							for (MessageThreadItem messageThreadItem : threads) {
								// Threads with a custom name keep it; only the others get a null
								// name so it can be derived again from the members.
								if (messageThreadItem.renamed != true) {
									messageThreadItem.name = null;
									messageThreadItem.insertOrUpdate();
								}
							}
						}
					}
				}

			} else if ("user_get".equals(procKey)
					&& isPing == false) {

				if (incomingJson.has("user")) {
					// "user" is the profile described and "from" the sender; both must be
					// integers, and a missing "from" throws JSONException, dropping the event.
					int extUserId = (Integer) incomingJson
							.get("user");
					int fromId = (Integer) incomingJson.get("from");

					UserItem userItem = dbHelper
							.getUserItemWithExtUserId(extUserId);
					// An unknown user is created and saved first so that its local _id exists for
					// the phone, avatar and thread updates below.
					if (userItem == null) {
						userItem = new UserItem(dbHelper);
						userItem.extUserId = extUserId;
						userItem.mainUserId = dbHelper.getCurrentMainUser()._id;
						userItem.insertOrUpdate();
					}
					if (incomingJson.has("base")) {
						JSONObject baseObject = (JSONObject) incomingJson
								.get("base");

						if (baseObject.has("first_name")) {
							// Names are trimmed here; a non-string name fails the cast and ends
							// the event.
							userItem.firstName = ((String) baseObject
									.get("first_name")).trim();
						}
						if (baseObject.has("last_name")) {
							userItem.lastName = ((String) baseObject
									.get("last_name")).trim();
						}
						if (baseObject.has("color")) {
							userItem.outgoingColor = (Integer) baseObject
									.get("color");
						}
						if (baseObject.has("fb_id")) {
							userItem.fbId = String.valueOf(baseObject
									.get("fb_id"));
						}
						userItem.insertOrUpdate();
					}

					if (incomingJson.has("phones")) {
						// user has specified his phone number(s), save it(them)
						// to the local database
						JSONArray phones = (JSONArray) incomingJson
								.get("phones");
						if (phones != null) {
							int phonesCount = phones.length();
							for (int i = 0; i < phonesCount; ++i) {

								if (phones.get(i) instanceof JSONObject) {
									JSONObject numberObject = (JSONObject) phones
											.get(i);

									if (numberObject.has("number")) {
										String number = (String) numberObject
												.get("number");

										// A number already stored, for this or any other user, is
										// not added again or reassigned; new rows always get the
										// label "M".
										UserIdentifierItem[] userIdentifiers = dbHelper
												.getUserIdentifierWithNumber(number);

										if (userIdentifiers == null
												|| userIdentifiers.length == 0) {
											// no such identifier in DB yet,
											// insert it
											UserIdentifierItem userIdentifierItem = new UserIdentifierItem(
													dbHelper);
											userIdentifierItem.identifier = number;
											userIdentifierItem.userItemId = userItem._id;
											userIdentifierItem.label = "M";
											userIdentifierItem.insertOrUpdate();
										}
									}
								}
							}
						}
					}

					if (incomingJson.has("state")) {
						JSONObject stateObject = (JSONObject) incomingJson
								.get("state");

						if (stateObject.has("status")) {

							// Status and avatar are applied only when the described user differs
							// from the sender; seen_at, the fb avatar flag and color are applied
							// in either case.
							if (extUserId != fromId) {
								userItem.status = (String) stateObject
										.get("status");
								userItem.insertOrUpdate();
							}
						}

						if (stateObject.has("seen_at")
								&& stateObject.get("seen_at") instanceof String) {
							String seenAt = (String) stateObject
									.get("seen_at");
							if (seenAt != null) {
								userItem.seenAt = seenAt;
							}
						}

						if (stateObject.has("use_fb_avatar")) {
							userItem.useFbAvatar = (Boolean) stateObject
									.get("use_fb_avatar");
						}

						if (stateObject.has("color")) {
							userItem.outgoingColor = (Integer) stateObject
									.get("color");
						}

						// Saved once after the simple fields so the avatar row below refers to a
						// stored user.
						userItem.insertOrUpdate();

						if (stateObject.has("avatar_id")) {
							if (extUserId != fromId) {

								String bucket = CommonUtils
										.getFromKeyStore("bucket");
								if (stateObject.has("avatar_bucket")) {
									bucket = (String) stateObject
											.get("avatar_bucket");
								}

								AvatarItem avatarItem = dbHelper
										.getAvatarItemForUserId(userItem._id);
								if (avatarItem == null) {
									avatarItem = new AvatarItem(dbHelper);
								}
								avatarItem.extAvatarId = (String) stateObject
										.get("avatar_id");
								avatarItem.userItemId = userItem._id;
								avatarItem.mainUserId = dbHelper
										.getCurrentMainUser()._id;
								avatarItem.extBucketId = bucket;
								avatarItem.insertOrUpdate();
							}
						}
					}

					if (userItem != null) {
						// reset computed names of the user's threads
						List<MessageThreadItem> threads = dbHelper
								.getMessageThreadsWithUser(userItem._id);
						if (threads != null) {
							for (MessageThreadItem messageThreadItem : threads) {
								if (messageThreadItem.renamed != true) {
									messageThreadItem.name = null;
									messageThreadItem.insertOrUpdate();
								}
							}
						}
					}
				}

			} else if ("friend_registration".equals(procKey)
					&& isPing == false) {

				// "from" is read before any check, so a missing or non-integer sender aborts the
				// event.
				int extUserId = (Integer) incomingJson.get("from");
				UserItem userItem = dbHelper.getUserItemWithExtUserId(extUserId);

				// Nothing is stored when there is no current main user or when the registration is
				// the main user's own; the event id is still recorded.
				if (dbHelper.getCurrentMainUser() != null
						&& dbHelper.getCurrentMainUser().extUserId != extUserId) {
					if (userItem == null) {
						userItem = new UserItem(dbHelper);
						userItem.extUserId = extUserId;
						userItem.mainUserId = dbHelper.getCurrentMainUser()._id;
						userItem.insertOrUpdate();
					}

					if (incomingJson.has("base")) {
						JSONObject baseObject = (JSONObject) incomingJson
								.get("base");

						if (baseObject.has("first_name")) {
							userItem.firstName = ((String) baseObject
									.get("first_name")).trim();
						}
						if (baseObject.has("last_name")) {
							userItem.lastName = ((String) baseObject
									.get("last_name")).trim();
						}
						if (baseObject.has("color")) {
							userItem.outgoingColor = (Integer) baseObject
									.get("color");
						}
						if (baseObject.has("fb_id")) {
							userItem.fbId = String.valueOf(baseObject
									.get("fb_id"));
						}
						userItem.insertOrUpdate();
					}

					if (incomingJson.has("phones")) {
						// user has specified his phone number(s), save it(them)
						// to the local database
						JSONArray phones = (JSONArray) incomingJson
								.get("phones");
						if (phones != null) {
							int phonesCount = phones.length();
							for (int i = 0; i < phonesCount; ++i) {

								if (phones.get(i) instanceof JSONObject) {
									JSONObject numberObject = (JSONObject) phones
											.get(i);

									if (numberObject.has("number")) {
										String number = (String) numberObject
												.get("number");

										UserIdentifierItem[] userIdentifiers = dbHelper
												.getUserIdentifierWithNumber(number);

										if (userIdentifiers == null
												|| userIdentifiers.length == 0) {
											// no such identifier in DB yet,
											// insert it
											UserIdentifierItem userIdentifierItem = new UserIdentifierItem(
													dbHelper);
											userIdentifierItem.identifier = number;
											userIdentifierItem.userItemId = userItem._id;
											userIdentifierItem.label = "M";
											userIdentifierItem.insertOrUpdate();
										}
									}
								}
							}
						}
					}

					if (incomingJson.has("state")) {
						JSONObject stateObject = (JSONObject) incomingJson
								.get("state");

						if (stateObject.has("status")) {
							userItem.status = (String) stateObject
									.get("status");
							userItem.insertOrUpdate();
						}

						if (stateObject.has("use_fb_avatar")) {
							userItem.useFbAvatar = (Boolean) stateObject
									.get("use_fb_avatar");
						}

						if (stateObject.has("color")) {
							userItem.outgoingColor = (Integer) stateObject
									.get("color");
						}

						userItem.insertOrUpdate();

						if (stateObject.has("avatar_id")) {

							String bucket = CommonUtils
									.getFromKeyStore("bucket");
							if (stateObject.has("avatar_bucket")) {
								bucket = (String) stateObject
										.get("avatar_bucket");
							}

							AvatarItem avatarItem = dbHelper
									.getAvatarItemForUserId(userItem._id);
							if (avatarItem == null) {
								avatarItem = new AvatarItem(dbHelper);
							}
							avatarItem.extAvatarId = (String) stateObject
									.get("avatar_id");
							avatarItem.userItemId = userItem._id;
							avatarItem.mainUserId = dbHelper.getCurrentMainUser()._id;
							avatarItem.extBucketId = bucket;
							avatarItem.insertOrUpdate();
						}
					}

					String updatedAt = null;
					if (incomingJson.has("created_at")) {
						updatedAt = (String) incomingJson
								.get("created_at");
					}

					if (incomingJson.has("updated_at")) {
						updatedAt = (String) incomingJson
								.get("updated_at");
					}
					if (updatedAt == null) {
						updatedAt = DateHelper.getCurrentTimeStamp();
					}

					// news - show message
					NewsItem news = new NewsItem(dbHelper);
					news.date = updatedAt;
					news.type = NewsItem.SEND_MESSAGE;
					news.title = "";
					news.text = "";
					news.content = String.valueOf(userItem._id);
					news.unread = true;
					// Unlike the user_set news, this sets "show_news" without consulting any
					// preference.
					SharedPreferencesHelper.getInstance(context)
							.putPreference("show_news", true);
					news.insertOrUpdate();

					// The notification object is built for every registration but shown only when
					// hasMessageNotifications() is false; in that case "last_msg_id" is set to -1
					// and "news_arrived" to true.
					PingMeNotificationManager.NotificationObject object = new PingMeNotificationManager.NotificationObject();

					String visibleName = userItem.getVisibleName();

					// The visible name fills both %s slots, so a user shown as N produces the
					// sentence with N in both places.
					object.text = String
							.format("New friend! %s has joined PingMe. Want to send %s a message?;",
									visibleName, visibleName);
					object.news = true;
					object.sound = false;

					if (!PingMeNotificationManager.getInstance()
							.hasMessageNotifications()) {
						object.from = "PingMe";
						if (object.text == null) {
							object.text = "Posted news";
						}
						PingMeNotificationManager.getInstance()
								.showNotification(object);
						SharedPreferencesHelper
								.getInstance(context.getApplicationContext())
								.putPreference("last_msg_id", -1);
						SharedPreferencesHelper
								.getInstance(context.getApplicationContext())
								.putPreference("news_arrived", true);
					}

					// A full profile request for the user is started after all local writes of
					// this branch.
					ArrayList<UserItem> items = new ArrayList<UserItem>();
					items.add(userItem);

					UserGetAsynkTask userGetTask = new UserGetAsynkTask(
							context, dbHelper);

					userGetTask.execute(items);
				}

			} else if ("message".equals(procKey)
					&& isPing == false) {

				// status stays null when absent, and statusInt stays 0 unless status is an
				// Integer, so a string status counts as below 400.
				Object status = null;
				int statusInt = 0;
				if (incomingJson.has("status")) {
					status = incomingJson.get("status");
					if (status instanceof Integer) {
						statusInt = (Integer) status;
					}
				}
				String messageId = null;
				if (incomingJson.has("message_id")) {
					messageId = (String) incomingJson
							.get("message_id");
					// Any notification kept for this message id is dropped; failures there are
					// ignored so they cannot stop the message from being stored.
					try {
						PingMeNotificationManager.getInstance().deleteMessageId(messageId);
					} catch (Exception e) {
						;
					}
				}

				// There is no current-time fallback here: updatedAt can stay null, in which case
				// the message keeps the date set by initFromJson and the thread's last message
				// date is set to null.
				String updatedAt = null;
				if (incomingJson.has("created_at")) {
					updatedAt = (String) incomingJson
							.get("created_at");
				}

				if (incomingJson.has("updated_at")) {
					updatedAt = (String) incomingJson
							.get("updated_at");
				}

				MessageItem messageItem = null;

				if (status != null) {

					// An integer status of 400 or more ends parseJson at once, so neither the
					// message nor the event id is stored.
					if (statusInt >= 400) {
						return;
					}

					// Whether or not a status is present, the message is looked up by its server
					// id.
					messageItem = dbHelper
							.getMessageItemWithExtMessageId(messageId);

				} else {

					messageItem = dbHelper
							.getMessageItemWithExtMessageId(messageId);

				}

				// A message already stored is left untouched; only a new one with a "message"
				// field is created, and every following step runs only for that new message.
				if (messageItem == null) {

					if (incomingJson.has("message")) {

						if (messageItem == null) {

							messageItem = new MessageItem(dbHelper);
							messageItem.initFromJson(incomingJson);

							// initFromJson runs first and the message is then forced to incoming,
							// overriding whatever initFromJson set.
							messageItem.incoming = true;
						}
					}

					if (messageItem != null) {

						if (updatedAt != null) {
							messageItem.date = updatedAt;
						}

						messageItem.state = MessageItem.SENT;
						messageItem.insertOrUpdate();

						// Each new message gets one new info row; only incoming messages have its
						// state set to RECEIVED here.
						MessageInfoItem messageInfo = new MessageInfoItem(
								dbHelper);
						messageInfo.messageItemId = messageItem._id;
						if (messageItem.incoming) {
							messageInfo.state = MessageInfoItem.RECEIVED;
						}
						messageInfo.date = messageItem.date;

						// Without a current main user this throws NullPointerException, which the
						// handler logs after the message has been saved.
						long mainUserId = dbHelper.getCurrentMainUser()._id;

						// Stays -1 when the event has no "from"; then no sender link is added to
						// the thread and the info row keeps its default user id.
						long fromId = -1;

						if (incomingJson.has("from")) {

							int extUserId = (Integer) incomingJson
									.get("from");
							UserItem userItem = dbHelper
									.getUserItemWithExtUserId(extUserId);

							// An unknown sender is created with color 0, visible and not deleted,
							// then its profile is requested from the server.
							if (userItem == null) {

								userItem = new UserItem(dbHelper);
								userItem.extUserId = extUserId;
								userItem.mainUserId = mainUserId;
								userItem.outgoingColor = 0;
								userItem.visible = true;
								userItem.deleted = false;
								userItem.insertOrUpdate();

								List<UserItem> items = new ArrayList<UserItem>();
								items.add(userItem);

								UserGetAsynkTask userGetTask = new UserGetAsynkTask(
										context, dbHelper);
								userGetTask.execute(items);

								boolean replyDbCompleted = SharedPreferencesHelper
										.getInstance(context).getPreferences()
										.getBoolean("scan_completed", false);
								boolean replyFbDone = SharedPreferencesHelper
										.getInstance(context).getPreferences()
										.getBoolean("facebook_registration",
												false);
								boolean fbUpdate = SharedPreferencesHelper
										.getInstance(context).getPreferences()
										.getBoolean(
												"facebook_scan_completed",
												false);
								// News needs scan_completed and either no fb registration or a
								// finished fb scan, which equals scan_completed &&
								// (!facebook_registration || facebook_scan_completed). Example:
								// true, true, false gives no news; true, false, anything gives
								// news.
								if (replyDbCompleted
										&& (replyFbDone == false || (fbUpdate && replyFbDone))) {
									NewsItem news = new NewsItem(dbHelper);
									news.date = messageItem.date;
									news.type = NewsItem.SEND_MESSAGE;
									news.title = "";
									news.text = "";
									news.content = String.valueOf(userItem._id);
									news.unread = true;
									SharedPreferencesHelper
											.getInstance(context)
											.putPreference("show_news", true);
									news.insertOrUpdate();
								}
							}

							messageInfo.userItemId = userItem._id;
							fromId = userItem._id;
						}

						if (incomingJson.has("group_id")) {
							// this is a message thread message
							MessageThreadItem messageThread = dbHelper
									.getMessageThreadItemWithExtThreadId((String) incomingJson
											.get("group_id"));

							// A group id unknown locally creates the thread at once and asks the
							// server for its details with a "group" command; the message is stored
							// without waiting for the reply.
							if (messageThread == null) {
								messageThread = new MessageThreadItem(dbHelper);
								messageThread.state = MessageThreadItem.THREAD_SENT;
								messageThread.extMessageThreadId = (String) incomingJson
										.get("group_id");

								final NetworkCommandJson json = new NetworkCommandJson(
										"group", mainUserId);
								json.put("group_id",
										messageThread.extMessageThreadId);

								// Posted to this handler, so the command task is created and
								// started only after the current event has been fully handled on
								// this looper thread.
								handler.post(new Runnable() {

									@Override
									public void run() {
										SendCommandAsyncTask commandGroup = new SendCommandAsyncTask(
												dbHelper, context,
												62, 63);
										commandGroup
												.execute(new NetworkCommandJson[] { json });
									}
								});
							}

							// Count, last date and last text are updated for every new message in
							// the thread, whether the thread was found or just created.
							messageThread.messageCount++;
							messageThread.lastMessageDate = updatedAt;
							messageThread.lastMessageText = messageItem
									.getMessageText();
							messageThread.mainUserId = mainUserId;
							messageThread.insertOrUpdate();

							messageInfo.messageThreadId = messageThread._id;

							// The sender is linked to the thread once; an existing link is kept,
							// and a missing sender id adds none.
							UserThreadRels userRels = dbHelper
									.getUserRelsWithIDs(fromId,
											messageThread._id);
							if (userRels == null
									&& fromId != -1) {

								userRels = new UserThreadRels(dbHelper);
								userRels.messageThreadId = messageThread._id;
								userRels.userItemId = fromId;
								userRels.insertOrUpdate();
							}
						}

						// Saved after the thread part so the info row carries the thread id when
						// there is one; for a message without group_id the thread id keeps its
						// default.
						messageInfo.insertOrUpdate();

						// The real message replaces any typing indicator from the same sender in
						// the same thread, so the placeholder message and its info row are deleted
						// now rather than by the delayed removal.
						MessageInfoItem messageInfoTyping = dbHelper
								.getMessageInfoTypingForThreadAndUserId(
										messageInfo.messageThreadId,
										messageInfo.userItemId);

						if (messageInfoTyping != null) {

							MessageItem miItem = dbHelper
									.getMessageItemWithId(messageInfoTyping.messageItemId);
							if (miItem != null) {
								miItem.delete();
							}

							messageInfoTyping.delete();
						}

						ContainerItem ci = messageItem
								.getContainerWithType(ContainerItem.TYPE_LOCATION);

						// One location row per user and thread: a message with a location
						// container updates it, and a message without one deletes it.
						LocationItem loc = dbHelper
								.getLocationForUserIdAndThreadId(
										messageInfo.userItemId,
										messageInfo.messageThreadId);

						if (ci != null) {

							if (loc == null) {
								loc = new LocationItem(dbHelper);
							}

							loc.messageThreadId = messageInfo.messageThreadId;
							loc.userItemId = messageInfo.userItemId;
							// Coordinates are read from text properties; a missing or malformed
							// property throws here, after the message and info row are already
							// saved.
							loc.latitude = Float.parseFloat(ci
									.getProperty("latitude").value);
							loc.longitude = Float.parseFloat(ci.getProperty(
									"longitude").value);

							loc.insertOrUpdate();

						} else if (loc != null) {
							loc.delete();
						}
					}
				}

			} else if ("group".equals(procKey)
					&& isPing == false) {

				// A group event without a "to" member list changes nothing, and its event id is
				// not stored.
				if (incomingJson.has("to") == false) {
					return;
				}

				String updatedAt = null;
				if (incomingJson.has("created_at")) {
					updatedAt = (String) incomingJson
							.get("created_at");
				}

				if (incomingJson.has("updated_at")) {
					updatedAt = (String) incomingJson
							.get("updated_at");
				}
				if (updatedAt == null) {
					updatedAt = DateHelper.getCurrentTimeStamp();
				}

				// Set when any member had to be created locally; a contacts sync task is then
				// started after the member loops.
				boolean isNeedPmeAsyncTask = false;

				MainUserItem mainUserItem = dbHelper.getCurrentMainUser();

				// group_id is required; its absence throws JSONException and ends the event.
				String groupId = (String) incomingJson
						.get("group_id");
				
				MessageThreadItem groupItem = dbHelper
						.getMessageThreadItemWithExtThreadId(groupId);

				// True only when this event created the thread; ADDED and LEAVED info rows are
				// then suppressed, so a newly seen group does not list every existing member as
				// just added.
				boolean needRecreateSequence = false;

				if (groupItem == null) {

					needRecreateSequence = true;

					groupItem = new MessageThreadItem(dbHelper);
					groupItem.extMessageThreadId = groupId;
					groupItem.mainUserId = mainUserItem._id;
					groupItem.sendLocation = false;
					groupItem.state = MessageThreadItem.THREAD_SENT;
					groupItem.insertOrUpdate();
				}

				if (incomingJson.has("group")) {
					JSONObject groupObject = (JSONObject) incomingJson
							.get("group");

					// Only an event with a "group" object changes the name: with "name" it is
					// fixed and marked renamed, without it the name is cleared so it can be
					// derived from the members.
					if (groupObject.has("name")) {
						groupItem.name = (String) groupObject.get("name");
						groupItem.renamed = true;

					} else {
						groupItem.name = null;
						groupItem.renamed = false; // no custom name - use the
													// computed one
					}

					// change avatar in group
					if (groupObject.has("avatar_id")) {
						String avatarId = (String) groupObject
								.get("avatar_id");

						AvatarItem avatarItem = dbHelper
								.getAvatarItemForMessageThreadId(groupItem._id);
						if (avatarItem == null) {
							avatarItem = new AvatarItem(dbHelper);
						}
						String bucket = CommonUtils
								.getFromKeyStore("bucket");
						// Here the bucket override is read from the top level of the event, not
						// from the group object.
						if (incomingJson.has("avatar_bucket")) {
							bucket = (String) incomingJson
									.get("avatar_bucket");
						}
						avatarItem.extAvatarId = avatarId;
						avatarItem.messageThreadId = groupItem._id;
						avatarItem.mainUserId = dbHelper.getCurrentMainUser()._id;
						avatarItem.extBucketId = bucket;
						avatarItem.insertOrUpdate();
					}
				}

				// The thread is saved even when the event has no "group" object.
				groupItem.insertOrUpdate();

				JSONArray toJson = (JSONArray) incomingJson.get("to");

				int toCount = toJson.length();

				// Server user ids of the full new member list, used afterwards to find members who
				// are no longer in it.
				ArrayList<Integer> userIdsList = new ArrayList<Integer>(toCount);
				for (int i = 0; i < toCount; ++i) {
					// Every entry must be an Integer; any other type throws and ends the event
					// before any member is processed.
					userIdsList.add((Integer) toJson.get(i));
				}

				List<UserItem> userItems = dbHelper
						.getUserItemsWithThreadId(groupItem._id);
				int oldToCount = 0;

				if (userItems != null) {
					oldToCount = userItems.size();
				}

				boolean isChanged = false;

				ArrayList<UserItem> userItemsForGet = null;

				// Created only for a non-empty list; the loop below also runs only then, so it is
				// never used while null.
				if (toCount > 0) {
					userItemsForGet = new ArrayList<UserItem>();
				}
				
				for (int i = 0; i < toCount; ++i) {
					Integer userId = (Integer) toJson.get(i);

					// The main user is never created, linked or announced as a member here.
					if (mainUserItem.extUserId != userId) {
						// sending to not current user
						UserItem userItem = dbHelper
								.getUserItemWithExtUserId(userId);

						if (userItem == null) {

							userItem = new UserItem(dbHelper);
							// Users first met through a group get color -1, unlike the 0 used by
							// the message branch.
							userItem.outgoingColor = -1;
							userItem.mainUserId = mainUserItem._id;
							userItem.extUserId = userId;
							userItem.visible = true;
							userItem.deleted = false;

							userItem.insertOrUpdate();

							isChanged = true;
							isNeedPmeAsyncTask = true;

							boolean replyDbCompleted = SharedPreferencesHelper
									.getInstance(context).getPreferences()
									.getBoolean("scan_completed", false);
							boolean replyFbDone = SharedPreferencesHelper
									.getInstance(context).getPreferences()
									.getBoolean("facebook_registration", false);
							boolean fbUpdate = SharedPreferencesHelper
									.getInstance(context).getPreferences()
									.getBoolean("facebook_scan_completed",
											false);

							// if friend is registered, news - show message
							if (replyDbCompleted
									&& (replyFbDone == false || (fbUpdate && replyFbDone))) {
								NewsItem news = new NewsItem(dbHelper);
								news.date = updatedAt;
								news.type = NewsItem.SEND_MESSAGE;
								news.title = "";
								news.text = "";
								news.content = String.valueOf(userItem._id);
								news.unread = true;
								SharedPreferencesHelper
										.getInstance(context)
										.putPreference("show_news", true);
								news.insertOrUpdate();
							}
						}

						// Any member without first and last name, new or already stored, is queued
						// for a profile request.
						if (userItem.firstName == null
								&& userItem.lastName == null) {
							userItemsForGet.add(userItem);
						}

						// A member not yet linked to the thread is linked and, for a thread that
						// already existed, an ADDED info row dated updatedAt records the join.
						UserThreadRels userRels = dbHelper.getUserRelsWithIDs(
								userItem._id, groupItem._id);
						if (userRels == null) {
							userRels = new UserThreadRels(dbHelper);
							userRels.messageThreadId = groupItem._id;
							userRels.userItemId = userItem._id;
							userRels.insertOrUpdate();

							if (!needRecreateSequence) {

								MessageInfoItem messageInfo = new MessageInfoItem(
										dbHelper);
								messageInfo.type = MessageInfoItem.ADDED;
								messageInfo.date = updatedAt;
								messageInfo.userItemId = userItem._id;
								messageInfo.messageThreadId = groupItem._id;
								messageInfo.insertOrUpdate();
							}
						}
					}
				}

				// Re-read after the additions, so it includes the new members; only those whose
				// server id is missing from "to" are treated as having left.
				List<UserItem> newUserItems = dbHelper
						.getUserItemsWithThreadId(groupItem._id);
				int newToCount = newUserItems.size();

				if (newUserItems != null) {

					for (int i = 0; i < newToCount; ++i) {
						UserItem userItem = newUserItems.get(i);

						// Example: a thread linked to server ids 1 (main user), 2 and 3 gets "to"
						// = [1, 2, 4]; 4 is created and linked with an ADDED row, 3 gets a LEAVED
						// row and loses its link, and isChanged clears the name unless the thread
						// was renamed.
						if (!userIdsList.contains(userItem.extUserId)) {

							if (mainUserItem.extUserId != userItem.extUserId) {

								if (!needRecreateSequence) {
									MessageInfoItem messageInfo = new MessageInfoItem(
											dbHelper);
									messageInfo.type = MessageInfoItem.LEAVED;
									messageInfo.date = updatedAt;
									messageInfo.userItemId = userItem._id;
									messageInfo.messageThreadId = groupItem._id;
									messageInfo.insertOrUpdate();
								}

								isChanged = true;

								UserThreadRels userRels = dbHelper
										.getUserRelsWithIDs(userItem._id,
												groupItem._id);

								if (userRels != null) {
									userRels.delete();
								}
							}
						}
					}
				}

				// One profile request covers every member queued without a name.
				if (userItemsForGet != null && userItemsForGet.size() > 0) {
					UserGetAsynkTask userGetTask = new UserGetAsynkTask(
							context, dbHelper);
					userGetTask.execute(userItemsForGet);
				}

				// Starts a contacts sync with an empty argument array when any member was created
				// in this event.
				if (isNeedPmeAsyncTask) {

					PmeContactsAsyncTask pmeAsynkTask = new PmeContactsAsyncTask(
							context, dbHelper);
					pmeAsynkTask.execute(new Boolean[] {});

				}

				// The group name is cleared only when membership changed and the thread has no
				// custom name.
				if (isChanged) {
					// group members changed, recompute the name
					if (!groupItem.renamed) {
						groupItem.name = null;
						groupItem.insertOrUpdate();
					}
				}

			} else if ("news".equals(procKey)
					&& isPing == false) {

				NewsItem newsItem = new NewsItem(dbHelper);
				// Every news event gets the same localized link text; title, link and the other
				// fields come from the event when present.
				newsItem.text = context.getResources().getString(R.string.read_it);
				newsItem.type = NewsItem.OPEN_LINK;
				newsItem.unread = true;

				// Here created_at takes precedence over updated_at, the reverse of the other
				// branches, and the current time is used when neither is present.
				if (incomingJson.has("created_at")) {
					newsItem.date = (String) incomingJson
							.get("created_at");
				} else if (incomingJson.has("updated_at")) {
					newsItem.date = (String) incomingJson
							.get("updated_at");
				} else {
					newsItem.date = DateHelper.getCurrentTimeStamp();
				}

				if (incomingJson.has("title")) {
					newsItem.title = (String) incomingJson
							.get("title");
				}

				if (incomingJson.has("link")) {
					newsItem.content = (String) incomingJson
							.get("link");
					if (newsItem.content != null) {
						if (!newsItem.content.startsWith("http")) {
							// link without scheme - assume http
							newsItem.content = "http://" + newsItem.content;
						}
					}
				}

				if (incomingJson.has("alink")) {
					newsItem.alink = (String) incomingJson
							.get("alink");
				}

				if (incomingJson.has("by")) {
					newsItem.by = (String) incomingJson.get("by");
				}

				if (incomingJson.has("footer")) {
					newsItem.footer = (String) incomingJson
							.get("footer");
				}

				// The news flag is set before the row is saved.
				SharedPreferencesHelper.getInstance(context).putPreference(
						"show_news", true);

				newsItem.insertOrUpdate();

			} else if ("scan_contacts".equals(procKey) && isPing == false) {

				Object status = null;
				if (incomingJson.has("status")) {
					status = incomingJson.get("status");
				}

				// A status that is not an Integer throws here; a status of 400 or more sets the
				// code of the SearchInContactsAsyncTask singleton to "400" and stores no users.
				if (status != null && ((Integer) status) >= 400) {
					// previous 'scan contacts' request failed
					SearchInContactsAsyncTask.getInstance().code = "400";
				} else {
					// check whether scanning response belongs to the current account
					MainUserItem mainUserItem = dbHelper.getCurrentMainUser();

					// A response addressed to another account also sets code "400", and none of
					// its users are stored.
					int fromId = (Integer) incomingJson.get("from");

					if (mainUserItem.extUserId != fromId) {
						SearchInContactsAsyncTask.getInstance().code = "400";
					} else {

					// "users" is required; a response without it throws JSONException and leaves
					// the code unchanged.
					JSONArray usersJson = (JSONArray) incomingJson
							.get("users");

					if (usersJson != null && usersJson.length() > 0) {
						int usersCount = usersJson.length();

						for (int i = 0; i < usersCount; ++i) {

							JSONObject userJsonObject = (JSONObject) usersJson
									.get(i);

							// "seq" holds the server user id; the main user's own entry is
							// skipped.
							int userId = (Integer) userJsonObject.get("seq");
							if (userId != mainUserItem.extUserId) {

								UserItem user = dbHelper
										.getUserItemWithExtUserId(userId);

								// A new user is only built in memory here; it is first saved when
								// base, phones or the final save below run.
								if (user == null) {
									user = new UserItem(dbHelper);
									user.mainUserId = mainUserItem._id;
									user.extUserId = userId;
									user.outgoingColor = 0;
								}

								Integer personRecordId = null;
								if (userJsonObject.has("id")) {
									personRecordId = (Integer) userJsonObject
											.get("id");
								}

								// The person record id is overwritten only when the entry carries
								// one.
								if (personRecordId != null) {
									user.personRecordId = personRecordId;

								}

								user.mainUserId = mainUserItem._id;
								user.extUserId = userId;

								if (userJsonObject.has("base")) {
									JSONObject baseObject = (JSONObject) userJsonObject
											.get("base");

									if (baseObject.has("first_name")) {
										user.firstName = (String) baseObject
												.get("first_name");
									}
									if (baseObject.has("last_name")) {
										user.lastName = (String) baseObject
												.get("last_name");
									}
									if (baseObject.has("fb_id")) {
										user.fbId = String.valueOf(baseObject
												.get("fb_id"));
									}
									if (baseObject.has("color")) {
										user.outgoingColor = (Integer) baseObject
												.get("color");
									}
									user.insertOrUpdate();
								}

								if (userJsonObject.has("phones")) {
									// user has specified his phone number(s), save
									// it(them) to the local database
									JSONArray phones = (JSONArray) userJsonObject
											.get("phones");
									// Saved before the phone loop so user._id is set for the
									// identifier rows that reference it.
									user.insertOrUpdate();
									if (phones != null) {
										int phonesCount = phones.length();
										for (int j = 0; j < phonesCount; ++j) {

											if (phones.get(j) instanceof JSONObject) {
												JSONObject numberObject = (JSONObject) phones
														.get(j);

												if (numberObject
														.has("number")) {
													String number = (String) numberObject
															.get("number");

													UserIdentifierItem[] userIdentifiers = dbHelper
															.getUserIdentifierWithNumber(number);

													if (userIdentifiers == null
															|| userIdentifiers.length == 0) {
														// no such identifier in DB
														// yet, insert it
														UserIdentifierItem userIdentifierItem = new UserIdentifierItem(
																dbHelper);
														userIdentifierItem.identifier = number;
														userIdentifierItem.userItemId = user._id;
														userIdentifierItem.label = "M";
														userIdentifierItem
																.insertOrUpdate();
													}
												}
											}
										}
									}
								}

								if (userJsonObject.has("state")) {
									JSONObject stateObject = (JSONObject) userJsonObject
											.get("state");
									if (stateObject.has("status")) {
										user.status = (String) stateObject
												.get("status");
										user.insertOrUpdate();
									}

									if (stateObject.has("color")) {
										user.outgoingColor = (Integer) stateObject
												.get("color");
									}

									if (stateObject.has("use_fb_avatar")) {
										user.useFbAvatar = (Boolean) stateObject
												.get("use_fb_avatar");
									}

									if (stateObject.has("avatar_id")) {
										// Saved before the avatar row is built so user._id exists
										// to link it.
										user.insertOrUpdate();
										AvatarItem avatarItem = dbHelper
												.getAvatarItemForUserId(user._id);
										if (avatarItem == null) {
											avatarItem = new AvatarItem(dbHelper);
										}

										String bucket = CommonUtils
												.getFromKeyStore("bucket");
										if (stateObject.has("avatar_bucket")) {
											bucket = (String) stateObject
													.get("avatar_bucket");
										}

										String avatarId = (String) stateObject
												.get("avatar_id");
										avatarItem.extAvatarId = avatarId;
										avatarItem.userItemId = user._id;
										avatarItem.mainUserId = dbHelper
												.getCurrentMainUser()._id;
										avatarItem.extBucketId = bucket;
										avatarItem.insertOrUpdate();
									}
								}

								// The final save stores color and the fb avatar flag read from
								// state, which have no save of their own.
								user.insertOrUpdate();

							}
						}
					}

					// Set only after every entry was processed without throwing; an exception
					// leaves the code as it was.
					SearchInContactsAsyncTask.getInstance().code = "200";
					}
				}

			} else if ("scan_fb_contacts".equals(procKey) && isPing == false) {

				if (incomingJson.has("status")) {
					incomingJson.get("status");
				}

				// check whether scanning response belongs to the current account
				MainUserItem mainUserItem = dbHelper.getCurrentMainUser();

				// org.json yields Integer for numbers that fit in an int and Long for larger ones,
				// so both are handled; a sender other than the main user sets the fb search code
				// to "400".
				if (incomingJson.get("from") instanceof Integer) {
					int fromId = (Integer) incomingJson.get("from");

					if (mainUserItem.extUserId != fromId) {
						SearchInFBContactsAsyncTask.getInstance().code = "400";
					}

				} else {
					long fromId = (Long) incomingJson.get("from");

					if (mainUserItem.extUserId != fromId) {
						SearchInFBContactsAsyncTask.getInstance().code = "400";
					}

				}

				JSONArray usersJson = (JSONArray) incomingJson.get("users");

				// Users are stored only when "from" matches the main user, compared as longs so
				// either number type works; unlike scan_contacts, the main user's own entry is not
				// skipped and this branch only ever sets the code to "400".
				if (usersJson != null && usersJson.length() > 0
						&& ((Number) incomingJson.get("from")).longValue() == mainUserItem.extUserId) {

					int usersCount = usersJson.length();

					for (int i = 0; i < usersCount; ++i) {

						JSONObject userJsonObject = (JSONObject) usersJson.get(i);

						int userId = (Integer) userJsonObject.get("seq");

						UserItem user = dbHelper.getUserItemWithExtUserId(userId);

						if (user == null) {
							user = new UserItem(dbHelper);
							user.mainUserId = mainUserItem._id;
							user.extUserId = userId;
							user.outgoingColor = 0;
						}

						// The id may be Long or Integer, and an Integer is widened; when the entry
						// has no id, null is assigned, replacing any earlier value.
						Long personRecordId = null;
						if (userJsonObject.has("id")) {
							if (userJsonObject.get("id") instanceof Long) {

								personRecordId = (Long) userJsonObject
										.get("id");
							} else {
								personRecordId = new Long(
										(Integer) userJsonObject
												.get("id"));
							}
						}

						user.personRecordId = personRecordId;
						user.mainUserId = mainUserItem._id;
						user.extUserId = userId;

						if (userJsonObject.has("base")) {
							JSONObject baseObject = (JSONObject) userJsonObject
									.get("base");

							if (baseObject.has("first_name")) {
								user.firstName = (String) baseObject
										.get("first_name");
							}
							if (baseObject.has("last_name")) {
								user.lastName = (String) baseObject
										.get("last_name");
							}
							if (baseObject.has("fb_id")) {
								user.fbId = String.valueOf(baseObject
										.get("fb_id"));
							}
							if (baseObject.has("color")) {
								user.outgoingColor = (Integer) baseObject
										.get("color");
							}
							user.insertOrUpdate();
						}

						if (userJsonObject.has("phones")) {
							// user has specified his phone number(s), save
							// it(them)
							// to the local database
							JSONArray phones = (JSONArray) userJsonObject
									.get("phones");
							// Saved before the phone loop so user._id is set for the identifier
							// rows.
							user.insertOrUpdate();
							if (phones != null) {
								int phonesCount = phones.length();
								for (int j = 0; j < phonesCount; ++j) {

									if (phones.get(j) instanceof JSONObject) {
										JSONObject numberObject = (JSONObject) phones
												.get(j);

										if (numberObject
												.has("number")) {
											String number = (String) numberObject
													.get("number");

											UserIdentifierItem[] userIdentifiers = dbHelper
													.getUserIdentifierWithNumber(number);

											if (userIdentifiers == null
													|| userIdentifiers.length == 0) {
												// no such identifier in DB yet,
												// insert it
												UserIdentifierItem userIdentifierItem = new UserIdentifierItem(
														dbHelper);
												userIdentifierItem.identifier = number;
												userIdentifierItem.userItemId = user._id;
												userIdentifierItem.label = "M";
												userIdentifierItem
														.insertOrUpdate();
											}
										}
									}
								}
							}
						}

						if (userJsonObject.has("state")) {
							JSONObject stateObject = (JSONObject) userJsonObject
									.get("state");
							if (stateObject.has("status")) {
								user.status = (String) stateObject
										.get("status");
								user.insertOrUpdate();
							}

							if (stateObject.has("color")) {
								user.outgoingColor = (Integer) stateObject
										.get("color");
							}

							if (stateObject.has("use_fb_avatar")) {
								user.useFbAvatar = (Boolean) stateObject
										.get("use_fb_avatar");
							}

							if (stateObject.has("avatar_id")) {
								// Saved before the avatar row so user._id exists to link it.
								user.insertOrUpdate();
								AvatarItem avatarItem = dbHelper
										.getAvatarItemForUserId(user._id);
								if (avatarItem == null) {
									avatarItem = new AvatarItem(dbHelper);
								}

								String bucket = CommonUtils
										.getFromKeyStore("bucket");
								if (stateObject.has("avatar_bucket")) {
									bucket = (String) stateObject
											.get("avatar_bucket");
								}

								String avatarId = (String) stateObject
										.get("avatar_id");
								avatarItem.extAvatarId = avatarId;
								avatarItem.userItemId = user._id;
								avatarItem.mainUserId = dbHelper
										.getCurrentMainUser()._id;
								avatarItem.extBucketId = bucket;
								avatarItem.insertOrUpdate();
							}
						}

						// The final save stores color and the fb avatar flag, which have no save
						// of their own.
						user.insertOrUpdate();
					}
				}
			}
			else if ("fb_update".equals(procKey)) {
				// fb_update and typing run even for repeated event ids, because neither checks
				// isPing.
				if (incomingJson.has("fb_id")) {
					long fbId;
					// fb_id may be Long or Integer; an Integer is widened to long.
					if (incomingJson.get("fb_id") instanceof Long) {
						fbId = (Long) incomingJson.get("fb_id");
					} else {
						fbId = ((Integer)incomingJson.get("fb_id"));
					}
					
					if (incomingJson.has("changed_fields")) {
						JSONArray fieldsAray = (JSONArray) incomingJson.get("changed_fields");
						
						int length = fieldsAray.length();
						for (int i=0; i<length; ++i) {
							String value = (String) fieldsAray.get(i);
							// "pic" drops the cached avatar for that fb id; "friends" starts a
							// friend update only when no earlier one is still running; other field
							// names are ignored.
							if ("pic".equals(value)) {
								FacebookAvatarManager.getInstance().clearAvatar(fbId);
							}
							else if ("friends".equals(value)
									&& (facebookManager==null || facebookManager.isFinished())) {
								facebookManager = new FacebookManager(context);
								facebookManager.updateFriends();
							}
						}
					}
				}
			}
			else if ("typing".equals(procKey)) {
				// -1 marks a missing sender; without "from" and "group_id" the event does nothing.
				int fromId = -1;
				String groupId = null;
				
				if (incomingJson.has("from")) {
					fromId = (Integer) incomingJson.get("from");
				}
				
				// Typing events sent by the main user are ignored.
				if (fromId != dbHelper.getCurrentMainUser().extUserId) {
				
					if (incomingJson.has("group_id")) {
						groupId = (String) incomingJson.get("group_id");
					}
					
					if (fromId != -1 && groupId != null) {
					
						MessageThreadItem group = dbHelper
								.getMessageThreadItemWithExtThreadId(groupId);
		
						if (group != null) {
		
							if (fromId != -1) {
		
								UserItem from = dbHelper.getUserItemWithExtUserId(fromId);
		
								// An unknown typist is created and its profile requested, with the
								// same news rule as the message branch.
								if (from == null) {
									// we should create it because we are to update
									// the status
									MainUserItem mainUser = dbHelper.getCurrentMainUser();
		
									// user not found, create it
									from = new UserItem(dbHelper);
									from.mainUserId = mainUser._id;
									from.visible = true;
									from.deleted = false;
									from.extUserId = fromId;
									from.insertOrUpdate();
		
									UserGetAsynkTask userGetTask = new UserGetAsynkTask(
											context, dbHelper);
									
									ArrayList<UserItem> listUsers = new ArrayList<UserItem>();
									
									listUsers.add(from);
																	
									userGetTask.execute(listUsers);
									
									boolean replyDbCompleted = SharedPreferencesHelper
											.getInstance(context).getPreferences()
											.getBoolean("scan_completed", false);
									boolean replyFbDone = SharedPreferencesHelper
											.getInstance(context).getPreferences()
											.getBoolean("facebook_registration", false);
									boolean fbUpdate = SharedPreferencesHelper.getInstance(
											context).getPreferences().getBoolean(
											"facebook_scan_completed", false);
									if (replyDbCompleted
											&& (replyFbDone == false || (fbUpdate && replyFbDone))) {
										NewsItem newsItem = new NewsItem(dbHelper);
										newsItem.date = DateHelper.getCurrentTimeStamp();
										newsItem.type = NewsItem.SEND_MESSAGE;
										newsItem.title = "";
										newsItem.text = "";
										newsItem.content = String.valueOf(from._id);
										newsItem.unread = true;
										SharedPreferencesHelper
												.getInstance(context)
												.putPreference("show_news", true);
										newsItem.insertOrUpdate();
									}
								}
		
								MessageInfoItem messageInfoTyping = dbHelper
										.getMessageInfoTypingForThreadAndUserId(
												group._id, from._id);
		
								// Repeated typing events reuse the existing row; only the first
								// one for this user in this thread creates the row and its
								// placeholder message.
								if (messageInfoTyping == null) {
									
									messageInfoTyping = new MessageInfoItem(dbHelper);
									messageInfoTyping.messageThreadId = group._id;
									messageInfoTyping.userItemId = from._id;
									messageInfoTyping.state = 3;
									
									// the typing item must be dated after the last
									// message of the thread to keep the messages in order
									String dateAsString = DateHelper.getCurrentTimeStamp();
									
									if (group.lastMessageDate != null) { // if group has messages at all
										
										Date lastMessageDate = DateHelper.getDate(group.lastMessageDate);
										
										Date currentDate = DateHelper.getDate(DateHelper.getCurrentTimeStamp());
										
										// diff is now minus the last message date, each side read
										// as 0 when it cannot be parsed, so it is negative only
										// when the last message is dated later than now.
										long diff = (currentDate==null?0:currentDate.getTime()) - (lastMessageDate==null?0:lastMessageDate.getTime());
										
										if (diff<0) {
											
											// Example: now parses to 10,000 ms and the last
											// message to 12,000 ms, so diff is -2,000 and the date
											// becomes the current clock plus 2,000 ms, which is at
											// or after the last message date.
											lastMessageDate.setTime(System.currentTimeMillis() - diff);
											
											dateAsString = DateHelper.getTimeStampForDate(lastMessageDate);
										}
									}
									
									messageInfoTyping.date = dateAsString; 
									
									// create empty message item for this message info item
									MessageItem messageItem = new MessageItem(dbHelper);
									// The placeholder shares the typing row's date, so it sorts
									// among the thread's messages, and gets a fresh UUID as its
									// server id.
									messageItem.extMessageId = MessageItem.createUUID();
									messageItem.state = MessageItem.SENT;
									messageItem.date = messageInfoTyping.date;
									messageItem.incoming = true;
									messageItem.insertOrUpdate();
									
									messageInfoTyping.messageItemId = messageItem._id;																								
								}
								// The type is set to TYPING on every event, also on a reused row.
								messageInfoTyping.type = MessageInfoItem.TYPING;										
								
								messageInfoTyping.insertOrUpdate();
								
								// Each typing event schedules its own removal TYPING_DELAY ms
								// later; earlier scheduled removals are not cancelled, so the
								// first one to fire removes the row if it still exists.
								if (getHandler() != null) {
									Message msg = Message.obtain();
									msg.what = TYPE_DISABLE;
									
									long[] ids = new long[] {group._id, from._id};
									msg.obj = ids;
									
									getHandler().sendMessageDelayed(msg, TYPING_DELAY);
								}
							}
						} else {
							// For a group unknown locally, the thread is created and its details
							// requested, the sender is created if needed and linked; no typing row
							// is made for this event.
							group = new MessageThreadItem(dbHelper);
							group.state = MessageThreadItem.THREAD_SENT;
							group.extMessageThreadId = (String) incomingJson
									.get("group_id");
		
							final NetworkCommandJson json = new NetworkCommandJson(
									"group", dbHelper
											.getCurrentMainUser().extUserId);
							json.put("group_id",
									group.extMessageThreadId);
		
							handler.post(new Runnable() {
		
								@Override
								public void run() {
									SendCommandAsyncTask commandGroup = new SendCommandAsyncTask(
											dbHelper, context, 62,
											63);
									commandGroup
											.execute(new NetworkCommandJson[] { json });
								}
							});
		
							group.mainUserId = dbHelper.getCurrentMainUser()._id;
		
							group.insertOrUpdate();
		
							UserItem from = dbHelper.getUserItemWithExtUserId(fromId);
		
							if (from == null) {
								// we should create it because we are to update the
								// status
								MainUserItem mainUser = dbHelper.getCurrentMainUser();
		
								// user not found, create it
								from = new UserItem(dbHelper);
								from.mainUserId = mainUser._id;
								from.visible = true;
								from.deleted = false;
								from.extUserId = fromId;
								from.insertOrUpdate();
		
								UserGetAsynkTask userGetTask = new UserGetAsynkTask(
										context, dbHelper);
								
								ArrayList<UserItem> listUsers = new ArrayList<UserItem>();
								
								listUsers.add(from);
																
								userGetTask.execute(listUsers);
								
								boolean replyDbCompleted = SharedPreferencesHelper
										.getInstance(context).getPreferences()
										.getBoolean("scan_completed", false);
								boolean replyFbDone = SharedPreferencesHelper
										.getInstance(context).getPreferences()
										.getBoolean("facebook_registration", false);
								boolean fbUpdate = SharedPreferencesHelper.getInstance(
										context).getPreferences().getBoolean(
										"facebook_scan_completed", false);
								if (replyDbCompleted
										&& (replyFbDone == false || (fbUpdate && replyFbDone))) {
									NewsItem newsItem = new NewsItem(dbHelper);
									newsItem.date = DateHelper.getCurrentTimeStamp();
									newsItem.type = NewsItem.SEND_MESSAGE;
									newsItem.title = "";
									newsItem.text = "";
									newsItem.content = String.valueOf(from._id);
									newsItem.unread = true;
									SharedPreferencesHelper.getInstance(context)
											.putPreference("show_news", true);
									newsItem.insertOrUpdate();
								}
							}
		
							// The link is created only when none exists and a sender id was given.
							UserThreadRels userRels = dbHelper.getUserRelsWithIDs(fromId,
									group._id);
							if (userRels == null && fromId != -1) {
								userRels = new UserThreadRels(dbHelper);
								userRels.messageThreadId = group._id;
								userRels.userItemId = from._id;
								userRels.insertOrUpdate();
							}
						}
					}
				}
			}
			// remember the handled event
			if (eventIdItem != null && eventIdItem.eventId != null && !"".equals(eventIdItem.eventId))  {
				// Recording the id here makes later copies of this event count as repeats; early
				// returns and exceptions skip this step.
				eventIdItem.insertOrUpdate();
			}
		}
	}

	/**
	 * Adds a new json object to the internal queue of jsons which should be
	 * handled by the helper. Method does nothing if jsonObject is null.
	 * 
	 * @param jsonObject
	 *            a json which should be handled by the helper
	 */
	public synchronized void addJsonObject(JSONObject jsonObject) {
		// Each object posts its own dispatch message; surplus messages find an empty queue and do
		// nothing.
		if (jsonObject != null) {

			jsonObjectsQueue.add(jsonObject);
			handler.sendEmptyMessage(DISPATCH_JSON_OBJECT);
		}
	}

	/**
	 * Adds a new array of json object to the internal queue of jsons which
	 * should be handled by the helper. Method does nothing if jsonArray is null.
	 * Elements in the JSONArray which are not {@link JSONObject}'s are ignored.
	 * 
	 * @param jsonArray
	 *            an array of json objects which should be handled by the helper
	 */
	public synchronized void addJsonArray(JSONArray jsonArray) {
		// One dispatch message covers all objects queued from the array, because the handler
		// re-posts until the queue is empty; even an empty array posts one message, which finds
		// nothing to parse.
		if (jsonArray != null) {

			int length = jsonArray.length();
			for (int i = 0; i < length; ++i) {
				try {
					if (jsonArray.get(i) instanceof JSONObject) {
						// Elements that are not objects are skipped without any log.
						jsonObjectsQueue.add((JSONObject) jsonArray.get(i));

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			handler.sendEmptyMessage(DISPATCH_JSON_OBJECT);
		}
	}

	/**
	 * Returns a first {@link JSONObject} in the internal queue and removes it
	 * from the queue.
	 * 
	 * @return a first {@link JSONObject} in the internal queue or
	 *         <code>null</code> if the queue is empty
	 */
	public synchronized JSONObject pollNextJsonObject() {
		// Called from the looper thread; synchronized with the add methods so a poll never
		// interleaves with an add.
		return jsonObjectsQueue.poll();
	}

	/**
	 * Returns a first {@link JSONObject} in the internal queue without removing
	 * it from the queue.
	 * 
	 * @return a first {@link JSONObject} in the internal queue or
	 *         <code>null</code> if the queue is empty
	 */
	public synchronized JSONObject peekNextJsonObject() {
		// Reads the head without removing it; the returned object is still parsed later by the
		// looper.
		return jsonObjectsQueue.peek();
	}

	/**
	 * Add a single line of incoming json from the server. This method splits it
	 * by "\r\n" and adds found json objects to the JsonEventHelper. A trailing
	 * part not ended by "\r\n" is kept in the internal buffer and completed
	 * with the next line.
	 * 
	 * @param line
	 *            a json line which is to be split by JsonEventHelper
	 */
	public synchronized void addLineToBuffer(String line) {

		// A chunk that does not end in "\r\n" keeps its last piece in unfinishedBuilder, to be
		// joined with the start of the next chunk before it is split. Example: "{\"a\":1}\r\n{\"b\"" queues the
		// first object and keeps "{\"b\"". A following chunk ":2}\r\n" completes it to
		// "{\"b\":2}".
		if (unfinishedBuilder != null) {
			line = unfinishedBuilder.append(line).toString();
			unfinishedBuilder = null;
		}
		boolean hasUnfinished = false;

		// A chunk ending with "\r\n" is complete; anything else means its last piece belongs to a
		// line still arriving.
		if (!line.endsWith("\r\n")) {
			hasUnfinished = true;
		}

		// StringTokenizer treats "\r" and "\n" each as a delimiter and drops empty tokens, so
		// blank lines and doubled line breaks yield nothing.
		StringTokenizer tokenizer = new StringTokenizer(line, "\r\n");
		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();

			// Every token is parsed except the last one of an unfinished chunk, which is buffered
			// instead; for "x\r\ny", x is parsed and "y" is kept.
			if (tokenizer.hasMoreTokens() || hasUnfinished) {
				if (hasUnfinished && !tokenizer.hasMoreTokens()) {
					unfinishedBuilder = new StringBuilder();
					unfinishedBuilder.append(token);
				} else {
					addJson(token);
				}
			} else {
				addJson(token);
			}
		}
	}

	/**
	 * Add a single json line
	 */
	private void addJson(String token) {

		try {

			// Tokens that do not start with "{" are dropped, and a malformed object is only
			// printed, so one bad line does not affect its neighbours.
			if (token.startsWith("{")) {
				JSONObject jo = new JSONObject(token);
				addJsonObject(jo);
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}

	}

}
