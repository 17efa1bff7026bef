/*
 * Looks up the user's own Facebook id and their friends' ids, then passes the friend ids on for
 * contact matching. updateFriends restores a saved session and, if it is valid, requests "me". The
 * reply's id is sent to the server as a "user_set" command. When that command finishes,
 * onFinishCommand requests "me/friends", and any friend ids other than the user's own start a
 * contact search. Every path, whether success, error or early exit, ends by setting the shared
 * finished flag, which callers poll through isFinished.
 */
package com.valdedex.pingme.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.flurry.android.FlurryAgent;
import com.valdedex.pingme.PingMeApplication;
import com.valdedex.pingme.common.json.NetworkCommandJson;
import com.valdedex.pingme.network.SendCommandAsyncTask;
import com.valdedex.pingme.network.contacts.SearchInFBContactsAsyncTask;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookManager implements SendCommandAsyncTask.FinishListener {

	private Context context;

	public FacebookManager(Context context) {
		this.context = context;
	}

	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	private static final String KEY = "facebook-session";

	private Facebook facebook;
	private long myFbId;
	/**
	 * Starts false and is only ever set to true, so once any path ends the flow it stays true for
	 * the life of this instance.
	 */
	private boolean finished;

	/**
	 * Reuses the Facebook object built on an earlier call, but reloads the saved token every time,
	 * so a session saved since then is picked up.
	 */
	public void updateFriends() {
		if (facebook == null) {
			String fbidstr = CommonUtils.getFromKeyStore("fb_id");
			// With no value stored under "fb_id" nothing can be requested, so the flow ends here
			// and no network call is made.
			if(fbidstr==null)
			{
				finished=true;
				return;
			}
			facebook = new Facebook(fbidstr);
		}
		restore(facebook);
		// An invalid session, for example no saved token, ends the flow at once instead of sending
		// a request that would fail.
		if (facebook.isSessionValid()) {
			getFaceBookId();
		} else {
			finished = true;
		}
	}

	/**
	 * Asynchronous; the result arrives in UserDataRequestListener.onComplete on the runner's
	 * thread.
	 */
	private void getFaceBookId() {
		AsyncFacebookRunner runner = new AsyncFacebookRunner(facebook);
		runner.request("me", new UserDataRequestListener());
	}

	/**
	 * Writes the token and its expiry under the same preference file and keys that restore reads;
	 * commit returns whether the write succeeded.
	 */
	public boolean save(Facebook facebook) {
		SharedPreferences.Editor editor = PingMeApplication.getApplication()
				.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, facebook.getAccessToken());
		editor.putLong(EXPIRES, facebook.getAccessExpires());
		return editor.commit();
	}

	/**
	 * A missing token is read back as null and a missing expiry as 0, so with nothing saved the
	 * session reports as invalid.
	 */
	public boolean restore(Facebook facebook) {
		SharedPreferences savedSession = PingMeApplication.getApplication()
				.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		facebook.setAccessToken(savedSession.getString(TOKEN, null));
		facebook.setAccessExpires(savedSession.getLong(EXPIRES, 0));
		return facebook.isSessionValid();
	}

	/**
	 * Called when the "user_set" command succeeds; only then are friends requested, so myFbId is
	 * already set for filtering.
	 */
	public void onFinishCommand() {
		onFinish();
	}

	/**
	 * A failed "user_set" command ends the flow without requesting friends.
	 */
	public void onErrorCommand() {
		finished = true;
	}

	public boolean isFinished() {
		return finished;
	}

	// Class to process requests complete
	private class UserDataRequestListener implements
			AsyncFacebookRunner.RequestListener {

		/**
		 * Parses the "me" reply, then sends the user's id to the server, tagged with the current
		 * main user's external id.
		 */
		public void onComplete(String response, Object state) {
			try {
				JSONObject jsonObject = Util.parseJson(response);
				String id = jsonObject.getString("id");
				NetworkCommandJson cmd = new NetworkCommandJson(
						"user_set", PingMeApplication
								.getApplication().getDBHelper()
								.getCurrentMainUser().extUserId);
				try {
					JSONObject base = new JSONObject();
					cmd.put("base", base);
					// Kept in the field so the friends listener can drop the user's own id; a
					// non-numeric id throws here, and the inner catch ends the flow.
					myFbId = Long.parseLong(id);
					base.put("fb_id", myFbId);
					SendCommandAsyncTask sendCmdTask = new SendCommandAsyncTask(
							PingMeApplication.getApplication().getDBHelper(),
							context, 0, 0);
					// Registering this manager makes the command's completion call onFinishCommand
					// or onErrorCommand, which continues or ends the flow.
					sendCmdTask.setFinishListenerRef(FacebookManager.this);
					sendCmdTask.execute(cmd);
				} catch (Exception ex) {
					Logger.error(this, "" + ex.getMessage());
					finished = true;
				}

			} catch (JSONException e) {
				Logger.error(this, "JSON Error in response");
				finished = true;
			} catch (Throwable e) {
				Logger.error(this, "Facebook Error: " + e.getMessage());
				finished = true;
			}
		}

		public void onIOException(IOException e, Object state) {
			finished = true;
		}

		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			finished = true;
		}

		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			finished = true;
		}

		public void onFacebookError(FacebookError e, Object state) {
			finished = true;
		}
	}

	/**
	 * Also reachable directly; it needs facebook to be set, which only happens inside
	 * updateFriends.
	 */
	public void onFinish() {
		AsyncFacebookRunner runner = new AsyncFacebookRunner(facebook);
		runner.request("me/friends", new UserFriendsRequestListener());
	}

	// Class to process requests complete
	private class UserFriendsRequestListener implements
			AsyncFacebookRunner.RequestListener {

		/**
		 * Collects each entry's "id" from the reply's "data" array; entries without an id are
		 * skipped.
		 */
		public void onComplete(String response, Object state) {
			try {
				ArrayList<Long> facebookIds = new ArrayList<Long>();
				JSONObject jsonObject = Util.parseJson(response);
				if (jsonObject != null && jsonObject.has("data")) {
					JSONArray dataArr = (JSONArray) jsonObject.get("data");
					if (dataArr != null) {
						int size = dataArr.length();
						for (int i = 0; i < size; i++) {
							JSONObject dataObject = (JSONObject) dataArr.get(i);
							if (dataObject.has("id")) {
								long idFb = Long.parseLong((String) dataObject
										.get("id"));
								// Drops the user's own id if it appears in the list.
								if (idFb != myFbId) {
									facebookIds.add(idFb);
								}
							}
						}
					}
				}
				// An empty list, for example no friends or a reply without "data", starts no
				// search and logs no analytics event.
				if (facebookIds.size() > 0) {
					
					FlurryAgent.onEvent("[Viral] Scan Facebook");
					
					SearchInFBContactsAsyncTask sfb = new SearchInFBContactsAsyncTask(
							PingMeApplication.getApplication().getDBHelper(),
							context, true);
					sfb.execute(facebookIds);
				}
			} catch (JSONException e) {
				Logger.error(this, "JSON Error in response");
			} catch (Throwable e) {
				Logger.error(this, "Facebook Error: " + e.getMessage());
			}
			finally{
				finished = true;
			}
		}

		/**
		 * Each transport or API error ends the flow without a search.
		 */
		public void onIOException(IOException e, Object state) {
			finished = true;
		}

		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			finished = true;
		}

		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			finished = true;
		}

		public void onFacebookError(FacebookError e, Object state) {
			finished = true;
		}
	}

}
