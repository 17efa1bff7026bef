/*
 * Streams the device's contacts into a JSON request file in the cache temp directory, posts that
 * file, and merges the users in the reply into the local database. doInBackground does the file
 * build, upload and merge; onPostExecute then notifies the finish listener and, on success, starts
 * a PmeContactsAsyncTask. A null or false result counts as failure. The static instance field
 * holds the most recently constructed task, so getInstance can reach it from elsewhere. Every scan
 * that returns users bumps the "last_scan_id" preference and stamps that number on each user it
 * touches.
 */
package com.valdedex.pingme.network.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.valdedex.pingme.CommonActivity;
import com.valdedex.pingme.PingMeApplication;
import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.common.AvatarItem;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.UserIdentifierItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.network.NetworkConnection;
import com.valdedex.pingme.network.utils.CustomAsyncTask;
import com.valdedex.pingme.network.utils.Operation;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.Logger;
import com.valdedex.pingme.utils.SharedPreferencesHelper;
import com.valdedex.pingme.utils.contacts.ContactsBase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchInContactsAsyncTask extends CustomAsyncTask<Object, Integer, Boolean> {
	/**
	 * Assigned in the constructor and never cleared, so it may refer to a task that has already
	 * finished.
	 */
	private static SearchInContactsAsyncTask instance;
	private WeakReference<CommonActivity> finishListenerRef;
	public volatile String code;
	/**
	 * Held weakly so the task does not keep the context alive; once it is cleared, doInBackground
	 * returns null.
	 */
	private volatile WeakReference<Context> contextRef;
	private DBHelper dbHelper;

	public SearchInContactsAsyncTask(DBHelper dbHelper, Context context) {
		this.dbHelper = dbHelper;
		this.contextRef = new WeakReference<Context>(context);
		instance = this;
	}

	@Override
	protected Boolean doInBackground(Object... arg) {
		try {
			MainUserItem mainUserItem = dbHelper.getCurrentMainUser();

			Cursor people = null;
			if (contextRef!=null && contextRef.get()!=null) {
				ContactsBase contactsBase = ContactsBase.getInstance(this.contextRef.get());
				people = contactsBase.getPeopleCursor(contextRef.get().getContentResolver(), "");
			} else {
				return null;
			}

			if (people != null) {
				// A fixed file name means each run overwrites the previous request file. If delete
				// fails, the FileOutputStream opened below still truncates the existing file.
				String contactsFile = CacheManager.getTempDir() + File.separator + "contacts";
				String contacts = "{\"proc\":\"scan_contacts\",";

				Operation op = new Operation();
				op.serviceUrl = "https://s.pingme.net/v1/push";
				op.requestProperties = new HashMap<String, String>();
				op.requestProperties.put("Content-Type", "application/json");

				File cFile = new File(contactsFile);
				if (cFile.exists()) {
					if (cFile.delete()) {
						try {
							cFile.createNewFile();
						} catch (IOException e) {
							Logger.error(this, e.getMessage() + "");
							people.close();
							return false;
						}
					}
				} else {
					try {
						cFile.createNewFile();
					} catch (IOException e) {
						Logger.error(this, e.getMessage() + "");
						people.close();
						return false;
					}
				}

				WritableByteChannel wch = null;
				FileOutputStream fos = null;
				ContentResolver cr = contextRef.get().getContentResolver();
				boolean firstContact = true;
				try {
					fos = new FileOutputStream(cFile);
					wch = Channels.newChannel(fos);

					// The JSON object is written in pieces: proc, then from, then the optional
					// auth text, then the contacts array. Auth text is written verbatim right
					// before the "contacts" key, so it has to carry its own trailing comma.
					wch.write(ByteBuffer.wrap(contacts.getBytes()));
					wch.write(ByteBuffer.wrap(("\"from\":" + Long.toString(mainUserItem.extUserId) + ",").getBytes()));
					String auth = CommonUtils.getAuthForFile();
					if (auth!=null) {
						wch.write(ByteBuffer.wrap(auth.getBytes()));
					}
					wch.write(ByteBuffer.wrap("\"contacts\":[".getBytes()));

					// The flag returned by saveContactToFile is passed back into the next call, so
					// state about the first entry carries across rows.
					while (people.moveToNext()) {
						if (isCancelled())
							return false;
						firstContact = ContactsBase.getInstance(contextRef.get()).saveContactToFile(cr, people, fos, wch, firstContact);
					}

					wch.write(ByteBuffer.wrap("]}".getBytes()));
				} catch (FileNotFoundException e) {
					Logger.error(this, e.getMessage() + "");
					return false;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				} finally {
					// Runs on every exit from the try, including the cancel return inside the
					// loop, so the cursor and both streams are always closed.
					people.close();
					if (wch != null) {
						try {
							wch.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
						}
					}
				}

				// postData carries the request file's path rather than the body; postFromFile is
				// handed this operation.
				op.postData = cFile.getAbsolutePath();
				NetworkConnection nc = new NetworkConnection();

				if(!isCancelled()) {

					String result = nc.postFromFile(op);

					// A null or empty reply counts as failure, and the request file is left on
					// disk.
					if (result == null || "".equals(result)) {
						return false;
					} else {

						// An empty array means there is nothing to merge, so the scan counts as a
						// success.
						JSONArray jsonResult = new JSONArray(result);
						if (jsonResult.length() == 0) {
							cFile.delete();
							return true;
						}

						// Re-read after the network call, so the check below compares against
						// whoever is the current user now.
						mainUserItem = dbHelper.getCurrentMainUser();
						if (jsonResult.length() == 0)
							return false;

						JSONObject firstResult = (JSONObject) jsonResult
								.get(0);
						// The reply is ignored unless its first element's "from" matches the
						// current user's external id. A reply meant for a user who has since been
						// switched out is therefore dropped.
						if (mainUserItem.extUserId != (Integer) firstResult
								.get("from")) {
							return false;
						}

						JSONArray users = (JSONArray) firstResult.get("users");
						if (users != null && users.length() > 0) {
							// The counter is saved before any user is processed. For example, if
							// last_scan_id is 4, it becomes 5, and every user handled in this pass
							// gets "5" as its extLastUpdateId.
							long seq = SharedPreferencesHelper.getInstance(PingMeApplication.getApplication()).getPreferences().getLong("last_scan_id", 0) + 1;
							SharedPreferencesHelper.getInstance(PingMeApplication.getApplication()).putPreference("last_scan_id", seq);
							for (int i = 0, c = users.length(); i < c; i++) {
								JSONObject user = (JSONObject) users.get(i);
								int userId = ((Integer) user.get("seq"))
										.intValue();
								// The current user's own entry in the reply is skipped.
								if (userId != mainUserItem.extUserId) {

									// Users are matched by external id. A new record gets
									// defaults, and its fields are filled in below only when
									// present in the reply.
									UserItem dbUser = dbHelper.getUserItemWithExtUserId(userId);
									if (dbUser == null){
										dbUser = new UserItem(dbHelper);
										dbUser.mainUserId = mainUserItem._id;
										dbUser.extUserId = userId;
										dbUser.outgoingColor = 0;
										dbUser.visible = true;
										dbUser.deleted = false;
									}
									dbUser.extLastUpdateId = seq + "";
									Integer userDBId = null;
									if (user.has("id")) {
										userDBId = ((Integer) user.get("id"))
												.intValue();
									}

									if (userDBId != null) {
										dbUser.personRecordId = userDBId.intValue();
									}
									// The user is saved with "base", or else before its phones or
									// avatar, so a newly created user has an _id for them to reference.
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
									}

									if (user.has("phones")) {
										JSONArray phones = (JSONArray) user.get("phones");
										// Saved before its phones are added, so dbUser._id is set
										// for the identifiers to reference.
										dbUser.insertOrUpdate();
										if (phones != null) {
											for (int c2 = 0, c3 = phones.length(); c2 < c3; c2++) {
												if (phones.get(c2) instanceof JSONObject) {
													JSONObject phone = (JSONObject) phones.get(c2);
													if (phone.has("number")) {
														String pNumber = (String) phone.get("number");
														// A number is added only if no identifier with that
														// number exists yet. A number already stored under
														// another user stays with that user.
														UserIdentifierItem[] nums = dbHelper.getUserIdentifierWithNumber(pNumber);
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
										// Status is saved at once, while color and use_fb_avatar
										// stay in memory until the final save.
										if (state.has("status")) {
											dbUser.status = (String) state
													.get("status");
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

										if (state.has("avatar_id")) {
											// Saved first so the avatar lookup and userItemId use
											// a valid _id.
											dbUser.insertOrUpdate();
											AvatarItem avatarItem = dbHelper.getAvatarItemForUserId(dbUser._id);
											if (avatarItem == null)
												avatarItem = new AvatarItem(dbHelper);
											// The bucket comes from the key store unless the reply
											// gives a string avatar_bucket.
											String avatarBucket = CommonUtils.getFromKeyStore("bucket");
											if (state.has("avatar_bucket") && (state.get("avatar_bucket") instanceof String)) {
												avatarBucket = (String) state.get("avatar_bucket");
											}

											avatarItem.extAvatarId = (String)state.get("avatar_id");
											avatarItem.userItemId = dbUser._id;
											avatarItem.mainUserId = dbHelper.getCurrentMainUser()._id;
											avatarItem.extBucketId = avatarBucket;
											avatarItem.insertOrUpdate();
										}
									}

									// The final save runs only when the user has a first or last
									// name; a nameless user is kept only for its phones, status or
									// avatar.
									if ((dbUser.firstName != null)
											|| (dbUser.lastName != null)) {
										dbUser.insertOrUpdate();
									}

								}
							}
						}
					}


				} else {
					cFile.delete();
					return false;
				}

				cFile.delete();
				return true;
			} else {
				return false;
			}

		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The listener is notified whether the scan succeeded or not.
		if (finishListenerRef!=null && finishListenerRef.get()!=null){
			finishListenerRef.get().onOperationCompleted();
		}
		// Boolean.TRUE.equals treats a null result as failure.
		if (Boolean.TRUE.equals(result)){
			if (contextRef!=null && contextRef.get()!=null){
				// On success, the follow-up contacts task is started and message 60 is sent to the
				// activity's handler. The cast assumes the context is a CommonActivity.
				PmeContactsAsyncTask pmeAsynkTask = 	new PmeContactsAsyncTask(contextRef.get(), dbHelper);
				pmeAsynkTask.execute();
				((CommonActivity)contextRef.get()).getHandler().sendEmptyMessage(60);
			}
		} else {
			// On failure, message 61 is sent, but only if the context is still alive.
			if (contextRef!=null && contextRef.get()!=null){
				((CommonActivity)contextRef.get()).getHandler().sendEmptyMessage(61);
			}
		}
	}

	/**
	 * Returns the last constructed task, or null if none has been created.
	 */
	public static SearchInContactsAsyncTask getInstance(){
		return instance;
	}

	/**
	 * Held weakly. It only takes effect if set before onPostExecute runs.
	 */
	public void setFinishListener(CommonActivity finishListener) {
		this.finishListenerRef = new WeakReference<CommonActivity>(finishListener);
	}
}
