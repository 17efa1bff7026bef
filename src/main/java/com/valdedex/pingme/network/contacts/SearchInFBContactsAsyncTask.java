/*
 * Sends a list of fb ids to the server as a "scan_fb_contacts" command, merges the returned users
 * into the local database, and returns those users whose fb_id is in the list. A null result means
 * failure; an empty list is still a success. onPostExecute then starts a PmeContactsAsyncTask and
 * passes the list to the activity's handler. When addToNews is set, each user created locally in
 * this run also gets an unread news item.
 */
package com.valdedex.pingme.network.contacts;

import android.content.Context;
import android.os.Message;

import com.valdedex.pingme.CommonActivity;
import com.valdedex.pingme.PingMeApplication;
import com.valdedex.pingme.common.AvatarItem;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.NewsItem;
import com.valdedex.pingme.common.UserIdentifierItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.common.json.NetworkCommandJson;
import com.valdedex.pingme.network.NetworkConnection;
import com.valdedex.pingme.network.utils.CustomAsyncTask;
import com.valdedex.pingme.network.utils.Operation;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.DateHelper;
import com.valdedex.pingme.utils.SharedPreferencesHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchInFBContactsAsyncTask extends CustomAsyncTask<Object, Integer,  ArrayList<UserItem>> {

	private static SearchInFBContactsAsyncTask instance;
	public volatile String code;
	private volatile WeakReference<Context> contextRef;
	private DBHelper dbHelper;
	/**
	 * When true, users newly created during this run also get a news entry.
	 */
	private boolean addToNews;

	public SearchInFBContactsAsyncTask(DBHelper dbHelper, Context context, boolean addToNews){
		this.dbHelper = dbHelper;
		this.contextRef = new WeakReference<Context>(context);
		instance = this;
		this.addToNews = addToNews;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected  ArrayList<UserItem> doInBackground(Object... params) {
		// params[0] must be a List of Long fb ids. A missing list yields null, which onPostExecute
		// reports as failure.
		if (params == null || params[0] ==null){
			return null;
		}
		List<Long> contacts;
		ArrayList<UserItem> fbUsersResult = new ArrayList<UserItem>();
		try{
			// The elements must be Long for contacts.contains(id) below to match. An Integer 42
			// does not equal a boxed long 42.
			contacts =  (List<Long>) params[0];

			NetworkCommandJson nc = new NetworkCommandJson("scan_fb_contacts", dbHelper.getCurrentMainUser().extUserId);


			JSONArray jsonArray = new JSONArray();
			for (Long c: contacts){
				jsonArray.put(c);
			}
			nc.put("fb_contacts", jsonArray);
			// The fb_contacts array is added before the auth fields, and the body is then sent as
			// an in-memory string.
			CommonUtils.addAuth(nc);

			String postData = nc.toString();

			Operation op = new Operation();
			op.postData = postData;

			op.serviceUrl = "https://s.pingme.net/v1/push";
			op.requestProperties = new HashMap<String, String>();
			op.requestProperties.put("Content-Type", "application/json");

			NetworkConnection nc2 = new NetworkConnection();

			if(!isCancelled()) {

				String result = nc2.post(op);

				// A null reply means failure. A reply that is not a JSON array throws
				// JSONException, which also yields null.
				if (result == null ) {
					return null;
				} else {

					JSONArray jsonResult = new JSONArray(result);
					if (jsonResult.length() == 0) return fbUsersResult;

					//search for error
					Object error = ((JSONObject)jsonResult.get(0)).opt("status");
					// Only an integer status of 400 or more on the first element marks an error.
					// For example, {"status":401} yields null, while a string status or 200 is
					// treated as user data.
					boolean hasError = ((JSONObject)jsonResult.get(0)).has("status");
					if (hasError &&  error instanceof Integer){
						int status = (Integer) ((JSONObject)jsonResult.get(0)).get("status");
						if (status>=400){
							return null;
						}
					}


					MainUserItem mainUserItem = dbHelper.getCurrentMainUser();

					// Here the reply array itself is the list of users, not a nested "users"
					// field.
					JSONArray users =jsonResult;
					if (users != null && users.length() > 0) {
						for (int i = 0, c = users.length(); i < c; i++) {
							// Set only when no local user has this external id, so news items are
							// created just for users added in this run.
							boolean needToInsertNews = false;
							JSONObject user = (JSONObject) users.get(i);
							int userId = ((Integer) user.get("seq"))
									.intValue();
							UserItem dbUser = dbHelper.getUserItemWithExtUserId(userId);

							if (dbUser == null){
								dbUser = new UserItem(dbHelper);
								dbUser.mainUserId = mainUserItem._id;
								dbUser.outgoingColor = 0;
								needToInsertNews = true;
							}

							Integer userDBId = null;
							if (user.has("id")) {
								userDBId = ((Integer) user.get("id"))
										.intValue();
							}

							if (userDBId != null) {
								dbUser.personRecordId = userDBId.intValue();
							}
							dbUser.mainUserId = mainUserItem._id;
							dbUser.extUserId = userId;
							if (user.has("base")) {
								JSONObject base = (JSONObject) user.get("base");
								if (base.has("first_name"))
									dbUser.firstName = (String) base.get("first_name");
								if (base.has("last_name"))
									dbUser.lastName = (String) base.get("last_name");
								if (base.has("fb_id"))
									dbUser.fbId = String.valueOf(base.get("fb_id"));

								if (base.has("color")) {
									dbUser.outgoingColor = (Integer) base.get("color");
								}

								dbUser.insertOrUpdate();

								// A user is returned only if its fb_id, once trimmed, parses as a
								// long that is in the requested list. For example, " 42" matches
								// 42L; a non-numeric fb_id is skipped silently.
								if (dbUser.fbId!=null){
									try{
										long id = Long.parseLong(dbUser.fbId.trim());
										if (contacts.contains(id)){
											fbUsersResult.add(dbUser);
										}
									}catch (NumberFormatException ex){

									}
								}
							}

							if (user.has("phones")) {
								JSONArray phones = (JSONArray) user.get("phones");
								// Saved before its phones are added, so a new user has an _id for
								// the identifiers.
								dbUser.insertOrUpdate();
								if (phones != null) {
									for (int c2 = 0, c3 = phones.length(); c2 < c3; c2++) {
										if (phones.get(c2) instanceof JSONObject) {
											JSONObject phone = (JSONObject) phones.get(c2);
											if (phone.has("number")) {
												String pNumber = (String) phone.get("number");
												UserIdentifierItem[] nums = dbHelper.getUserIdentifierWithNumber(pNumber);
												// A number is added only if no identifier with that
												// number exists anywhere; its label is "M".
												if (nums == null || nums.length == 0) {
													UserIdentifierItem newNum = new UserIdentifierItem(dbHelper);
													newNum.identifier = pNumber;
													newNum.userItemId = dbUser._id;
													newNum.label = "M";
													newNum.insertOrUpdate();
												}
											}
										}
									}

								}
							}

							if (user.has("state")) {
								JSONObject state = (JSONObject) user
										.get("state");
								if (state.has("status")) {
									dbUser.status = (String) state.get("status");
									dbUser.insertOrUpdate();
								}

								if (state.has("color")) {
									dbUser.outgoingColor = (Integer) state
											.get("color");
								}

								if (state.has("use_fb_avatar")) {
									dbUser.useFbAvatar = (Boolean) state
											.get("use_fb_avatar");
								}

								if (state.has("avatar_id")){
									AvatarItem avatarItem = dbHelper.getAvatarItemForUserId(dbUser._id);
									if (avatarItem == null)
										avatarItem = new AvatarItem(dbHelper);
									// The bucket defaults to the key store value and is replaced
									// by avatar_bucket when the reply has one.
									String avatarBucket = CommonUtils.getFromKeyStore("bucket");
									if (state.has("avatar_bucket")) {
										avatarBucket = (String) state.get("avatar_bucket");
									}
									String avatarId = (String)state.get("avatar_id");
									avatarItem.extAvatarId = avatarId;
									avatarItem.userItemId = dbUser._id;
									avatarItem.mainUserId = dbHelper.getCurrentMainUser()._id;
									avatarItem.extBucketId = avatarBucket;
									avatarItem.insertOrUpdate();
								}
							}

							// Every user in the reply is saved, whether or not it has a name, and
							// this also persists color and use_fb_avatar.
							dbUser.insertOrUpdate();

							if (addToNews && needToInsertNews){
								NewsItem newsItem = new NewsItem(dbHelper);
								newsItem.date = DateHelper.getCurrentTimeStamp();
								newsItem.type = NewsItem.SEND_MESSAGE;
								newsItem.title = "";
								newsItem.text = "";
								// The news item stores the local user _id as text, and the
								// "show_news" preference is set so the news is flagged for
								// display.
								newsItem.content = String.valueOf(dbUser._id);
								newsItem.unread = true;
								SharedPreferencesHelper.getInstance(PingMeApplication.getApplication().getApplicationContext()).putPreference("show_news", true);
								newsItem.insertOrUpdate();
							}
						}
					}
					return fbUsersResult;
				}
			} else {
				return fbUsersResult;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (Exception ex){
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(ArrayList<UserItem> result) {
		// Any non-null result, including an empty list, takes the success path.
		if (result != null){
			if (contextRef!=null && contextRef.get()!=null){
				PmeContactsAsyncTask pmeAsynkTask = new PmeContactsAsyncTask(contextRef.get(), dbHelper);
				pmeAsynkTask.execute();
				Message msg = Message.obtain();
				// Message 53 carries the matched users as its obj. It is sent only when the
				// context is a CommonActivity.
				msg.what = 53;
				msg.obj = result;
				if (contextRef.get() instanceof CommonActivity) {
					((CommonActivity) contextRef.get()).
							getHandler().sendMessage(msg);
				}
			}
		} else {
			if (contextRef!=null && contextRef.get()!=null){
				// Message 54 is sent without a payload.
				if (contextRef!=null && contextRef.get()!=null && contextRef.get() instanceof CommonActivity)
					((CommonActivity)contextRef.get()).getHandler().sendEmptyMessage(54);
			}
		}
	}

	/**
	 * Returns the last constructed task, or null if none has been created.
	 */
	public static SearchInFBContactsAsyncTask getInstance(){
		return instance;
	}

}
