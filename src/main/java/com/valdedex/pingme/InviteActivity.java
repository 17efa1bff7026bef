/*
 * Shows one of two invite screens, chosen by the "facebook" intent extra: a Facebook friend
 * picker, or a panel of SMS, email, Twitter-link and Facebook self-post buttons. Both Facebook
 * paths share one Facebook session object. That session is restored from and saved to private
 * shared preferences, and the user is asked to authorize first when it isn't valid. The picker
 * starts two async requests, one for the ids of friends using the app and one for all friends.
 * Their listeners meet in a synchronized handoff, so the list is built only after both finish,
 * minus the app users. Tapping a friend, or the self-post button, opens a stream.publish dialog.
 */
package com.valdedex.pingme;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.flurry.android.FlurryAgent;
import com.valdedex.pingme.adapters.FacebookUsersAdapter;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.Logger;
import com.valdedex.pingme.utils.SharedPreferencesHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteActivity extends CommonActivity {

	/**
	 * Created lazily from the "fb_id" key-store value; it stays null when that value is missing,
	 * and the Facebook paths then stop early.
	 */
	private Facebook facebook;
	/**
	 * Name of the private preferences file that holds the saved session; TOKEN and EXPIRES are the
	 * keys inside it.
	 */
	private static final String KEY = "facebook-session";
	private static final String TOKEN = "access_token";
	private static final String EXPIRES = "expires_in";
	/**
	 * Maps friend id to name; FriendsRequestListener fills it and fillData prunes it. It is
	 * ordered case-insensitively by id string, so "100" sorts before "20".
	 */
	private TreeMap<String, String> facebookUsers;
	/**
	 * Set by whichever friend request finishes first; every read and write goes through the
	 * synchronized handoff.
	 */
	private volatile boolean isLoaded;
	/**
	 * Ids of friends using the app, filled by UserFriendsRequestListener; fillData removes each
	 * one from facebookUsers.
	 */
	private ArrayList<Long> ids;
	
	@Override
	protected void handleMessageActivity(Message msg) {

	}
	
	/**
	 * Only request code 32665 goes to the Facebook SDK to finish authorization, and only when a
	 * session object exists; every other code goes to the superclass.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 32665) {
			if (facebook != null) {
				facebook.authorizeCallback(requestCode, resultCode, data);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// The extra defaults to false, so an intent without it shows the SMS/email/share panel.
		boolean viaFacebook = intent.getBooleanExtra("facebook", false);
		
		if (viaFacebook) {
			setContentView(R.layout.invite_facebook_layout);
			setTitleText(R.string.invite_friends);
			// With no "fb_id" in the key store the screen closes at once, since nothing on the
			// Facebook layout works without a session.
			if (facebook == null) {
				String fbApplicationId	= CommonUtils.getFromKeyStore("fb_id");
				
				if (fbApplicationId == null) {
					finish();
					return;
				}
				facebook = new Facebook(fbApplicationId);
			}
			// Any saved token is loaded before validity is checked, so a user who authorized
			// earlier skips the login dialog.
			restore(facebook);
			if (facebook.isSessionValid()) {
				showProgress(getString(R.string.scan_contacts), false);
				getAppUsers();
			} else {
				// On success the session is persisted before the requests start, so a later visit
				// can reuse it; errors and cancel only log, leaving the progress-free empty
				// layout.
				facebook.authorize(this, new DialogListener() {

					@Override
					public void onComplete(Bundle values) {
						SharedPreferencesHelper.getInstance(InviteActivity.this).putPreference("facebook_registration", true);
						save(facebook);
						showProgress(getString(R.string.scan_contacts), false);
						getAppUsers();
					}

					@Override
					public void onFacebookError(FacebookError e) {
						Logger.error(this, "" + e.getMessage());
					}

					@Override
					public void onError(DialogError e) {
						Logger.error(this, "" + e.getMessage());
					}

					@Override
					public void onCancel() {
						Logger.info(this, "Cancel");
					}
				});
			}
		} else {
			setContentView(R.layout.invite_friends_layout);
			setTitleText(R.string.invite_friends);
			// Tiles bg_pattern across root_layout; any failure is only logged and the default
			// background stays.
			try {
				Bitmap back = BitmapFactory.decodeResource(this.getResources(), R.drawable.bg_pattern);
				BitmapDrawable backDraw = new BitmapDrawable(getResources(), back);
				backDraw.setDither(true);
				backDraw.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
				View mainLayout = InviteActivity.this.findViewById(R.id.root_layout);
				if (mainLayout != null) {
					mainLayout.setBackgroundDrawable(backDraw);
				}
			} catch (Exception e) {
				Logger.info(this, "" + e.getMessage());
			}
			findViewById(R.id.invite_via_sms).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// ACTION_VIEW with the mms-sms dir type opens a messaging app with the invite
					// text prefilled. With no handler the exception is printed, and the analytics
					// event is skipped because it follows the start call.
					Intent sendIntentsms = new Intent(Intent.ACTION_VIEW);
			        sendIntentsms.putExtra("sms_body", getResources().getString(R.string.invite_sms_text)); 
			        sendIntentsms.setType("vnd.android-dir/mms-sms");
			        try {
						startActivityForResult(sendIntentsms,ActivityRequests.SEND_SMS);
						FlurryAgent.onEvent("[Viral] Invite Friend via SMS");
					} catch (ActivityNotFoundException ae) {
						// There is no app installed for sms
						ae.printStackTrace();
					}
				}
			});
			findViewById(R.id.invite_via_email).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
				
				    // Subject and body go in as extras on a plain/text send intent; as with SMS,
				    // the event is logged only when an app accepted the intent.
				    Intent sendIntentemail = new Intent(Intent.ACTION_SEND);
				    sendIntentemail.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.invite_email_subject));
				    sendIntentemail.setType("plain/text");
				    sendIntentemail.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.invite_email_body )); 
				     
				    try {
				     startActivityForResult(sendIntentemail,ActivityRequests.SEND_EMAIL);
				     FlurryAgent.onEvent("[Viral] Invite Friend via Email");
				    } catch (ActivityNotFoundException e) {
				     // There is no app installed for mail
				     e.printStackTrace();
				    }
				}
			});
			
			findViewById(R.id.tell_via_twitter).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					FlurryAgent.logEvent("[Viral] Tell Friends via Twitter");
					// The string resource is parsed as a URI and opened by whatever app handles
					// it; the event is logged before the attempt, so it counts taps rather than
					// successes.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(getResources().getString(R.string.tell_a_friend_via_twitter)));
					try {
						startActivity(browserIntent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
			
			findViewById(R.id.tell_via_facebook).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					FlurryAgent.logEvent("[Viral] Tell Friends via FB");
					// Same lazy creation as on the Facebook layout, but a missing "fb_id" just
					// ignores the tap instead of finishing the activity.
					if (facebook == null) {
						String fbApplicationId	= CommonUtils.getFromKeyStore("fb_id");
						
						if (fbApplicationId == null) {
							return;
						}
						facebook = new Facebook(fbApplicationId);
					}
					restore(facebook);
					// A valid session goes straight to fetching the user's own id; otherwise the
					// user authorizes first and the fetch runs on success.
					if (facebook.isSessionValid()) {
						showProgress(getString(R.string.scan_contacts), false);
						getFaceBookId();
					} else {
						facebook.authorize(InviteActivity.this, new DialogListener() {
							@Override
							public void onComplete(Bundle values) {
								save(facebook);
								showProgress(getString(R.string.scan_contacts), false);
								getFaceBookId();
							}

							@Override
							public void onFacebookError(FacebookError e) {
								Logger.error(this, "" + e.getMessage());
							}

							@Override
							public void onError(DialogError e) {
								Logger.error(this, "" + e.getMessage());
							}

							@Override
							public void onCancel() {
								Logger.info(this, "Cancel");
							}
						});
					}
				}
			});
		}
	}
	
	
	
	
	/**
	 * Starts both friend requests in parallel on separate runners. Their listeners can finish in
	 * either order, which is why they meet in fillDataWhenBothLoaded instead of calling fillData
	 * directly.
	 */
	private void getAppUsers() {
		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
		Bundle params = new Bundle();
		params.putString("method", "friends.getAppUsers");
		mAsyncRunner.request(params, new UserFriendsRequestListener());
		
		AsyncFacebookRunner mAsyncRunner2 = new AsyncFacebookRunner(facebook);
		mAsyncRunner2.request("me/friends", new FriendsRequestListener());
	}

	/**
	 * Writes token and expiry to the KEY file and returns the result of commit; the callers shown
	 * ignore it.
	 */
	public boolean save(Facebook session) {
		Editor editor = getSharedPreferences(KEY, MODE_PRIVATE).edit();
		editor.putString(TOKEN, session.getAccessToken());
		editor.putLong(EXPIRES, session.getAccessExpires());
		return editor.commit();
	}

	/**
	 * Overwrites the session's token and expiry with the stored values, using null and 0 when
	 * nothing was saved, then returns whatever isSessionValid reports.
	 */
	public boolean restore(Facebook session) {
		SharedPreferences savedSession = getSharedPreferences(KEY, MODE_PRIVATE);
		session.setAccessToken(savedSession.getString(TOKEN, null));
		session.setAccessExpires(savedSession.getLong(EXPIRES, 0));
		return session.isSessionValid();
	}

	
	
	/**
	 * The two friend requests each call this when done: the first sets the flag, the second
	 * builds the list.
	 */
	private synchronized void fillDataWhenBothLoaded() {
		// Because the method is synchronized, check-and-set is atomic, so two listeners finishing
		// together can't both see false and both skip fillData.
		if (isLoaded) {
			fillData();
		} else {
			isLoaded = true;
		}
	}

	/**
	 * Runs on the thread of whichever listener finishes second; both listeners assign ids and
	 * facebookUsers before the handoff. Example: facebookUsers {"10": Ann, "20": Bob} with ids
	 * [10] leaves only Bob, because each long id is turned back into its string key.
	 */
	public void fillData() {
		Iterator<Long> it = ids.iterator();
		while (it.hasNext()) {
			long id = it.next();
			facebookUsers.remove(String.valueOf(id));
		}
		hideProgressInUiThread();
		// Adapter creation and ListView wiring are posted to the handler because views may only be
		// touched on the UI thread.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				FacebookUsersAdapter adapter = new FacebookUsersAdapter(facebookUsers, getApplication());
				ListView fiendsList = (ListView) findViewById(R.id.facebook_users);
				fiendsList.setAdapter(adapter);
				fiendsList.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
						// pair.first is passed on as the "to" target of the wall post.
						Pair<String, String> pair = (Pair<String, String>) adapterView.getAdapter().getItem(position);
						if (pair != null) {
							writeOnWall(pair.first);
						}
					}
				});
			}
		});
	}
	
	
	/**
	 * Posted to the handler so the SDK dialog opens on the UI thread; the name line joins the
	 * current main user's visible name with the is_using_pingme text.
	 */
	public void writeOnWall(final String userId) {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				String fbApplicationId	= CommonUtils.getFromKeyStore("fb_id");
				FlurryAgent.onEvent("[Viral] Invite Friend via FB");
				Bundle params = new Bundle();
				params.putString("app_id", fbApplicationId);
				params.putString("link", getResources().getString(R.string.pingme_url));
				params.putString("picture", "http://static.example/app_icon.png");
				params.putString("name", getDBHelper().getCurrentMainUser().getVisibleName() + getResources().getString(R.string.is_using_pingme));
				params.putString("description", getResources().getString(R.string.i_am_using_pingme));
				params.putString("to", userId);
				facebook.dialog(InviteActivity.this, "stream.publish", params, new FaceBookDialogListener());
			}
		});		
	}
	
	/**
	 * Requests the signed-in user's own profile; UserDataRequestListener then opens a post to that
	 * user's wall.
	 */
	private void getFaceBookId() {
		AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
		mAsyncRunner.request("me", new UserDataRequestListener());
	}
	
	/**
	 * Same stream.publish dialog as writeOnWall, but with no name line, no analytics event and the
	 * self-wall description, aimed at the user's own id.
	 */
	public void writeOnSelfWall(final String userId) {
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				String fbApplicationId	= CommonUtils.getFromKeyStore("fb_id");
				Bundle params = new Bundle();
				params.putString("to", userId);
				params.putString("app_id", fbApplicationId);
				params.putString("link", getResources().getString(R.string.pingme_url));
				params.putString("picture", "http://static.example/app_icon.png");
				params.putString("description", getResources().getString(R.string.self_wall_i_am_using_pingme));
				facebook.dialog(InviteActivity.this, "stream.publish", params, new FaceBookDialogListener());
			}
		});		
	}
	
	
	
	
	/**
	 * Every outcome hides the progress shown before the request; only a parsed "id" goes on to the
	 * self-post dialog.
	 */
	private class UserDataRequestListener implements RequestListener {

		@Override
		public void onComplete(String response, Object state) {
			try {
				// parseJson or a missing "id" throws JSONException or FacebookError; each is
				// caught below and ends with progress simply hidden.
				JSONObject json = Util.parseJson(response);
				final String id = json.getString("id");
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						hideProgress();
						writeOnSelfWall(id);
					}
				});
				
			} catch (JSONException e) {
				Logger.error(this, "JSON Error in response");
				getHandler().post(new Runnable() {
					@Override
					public void run() {
						hideProgress();
					}
				});
			} catch (FacebookError e) {
				Logger.error(this, "Facebook Error: " + e.getMessage());
				getHandler().post(new Runnable() {
					@Override
					public void run() {
						hideProgress();
					}
				});
			}
		}

		@Override
		public void onIOException(IOException e, Object state) {
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					hideProgress();
				}
			});
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e, Object state) {
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					hideProgress();
				}
			});
		}

		@Override
		public void onMalformedURLException(MalformedURLException e, Object state) {
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					hideProgress();
				}
			});
		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					hideProgress();
				}
			});
		}
	}
	
	


	/**
	 * The handoff runs even when parsing failed, so ids may be empty or partly filled. The error
	 * callbacks skip the handoff, so the friend list is not built then and only a toast shows.
	 */
	private class UserFriendsRequestListener implements RequestListener {
		@Override
		public void onComplete(String response, Object state) {
			try {
				// Replaced on each response before parsing, so a failure below still leaves a
				// non-null list for fillData.
				ids = new ArrayList<Long>();
				JSONArray jArray = new JSONArray(response);
				int size = jArray.length();
				for (int i = 0; i < size; i++) {
					Object obj = jArray.get(i);
					// org.json yields Integer for ids that fit in an int and Long for larger ones,
					// and both are widened to long. For example, [5, 12345678901] becomes [5L,
					// 12345678901L]; strings and other types are skipped.
					if (obj instanceof Integer) {
						ids.add((long) ((Integer)obj));
					} else if (obj instanceof Long) {
						ids.add((Long) obj);
					}
				}
			} catch (JSONException e) {
				Logger.error(this, "JSON Error in response" + e.getMessage());
			} catch (Exception e) {
				Logger.error(this, "Error " + e.getMessage());
			}

			fillDataWhenBothLoaded();
			// Also called by the listener that finishes first, so progress hides even before the
			// list is built.
			hideProgressInUiThread();
		}

		@Override
		public void onIOException(IOException e, Object state) {
			hideProgressInUiThread();
			showToastInUiThread(getResources().getString(R.string.facebook_error), Toast.LENGTH_SHORT);
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e, Object state) {
			hideProgressInUiThread();
			showToastInUiThread(getResources().getString(R.string.facebook_error), Toast.LENGTH_SHORT);
		}

		@Override
		public void onMalformedURLException(MalformedURLException e, Object state) {
			hideProgressInUiThread();
			showToastInUiThread(getResources().getString(R.string.facebook_error), Toast.LENGTH_SHORT);
		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
			hideProgressInUiThread();
			showToastInUiThread(getResources().getString(R.string.facebook_error), Toast.LENGTH_SHORT);
		}

	}

	/**
	 * Turns the "data" array of the friends response into the id-to-name map. Entries lacking id
	 * or name are skipped, and a repeated id keeps the last name.
	 */
	private class FriendsRequestListener implements RequestListener {
		@Override
		public void onComplete(String response, Object state) {
			try {
				// A null response leaves an empty map and still goes through the handoff below.
				if (response == null) {
					facebookUsers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
				} else {
					facebookUsers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
					JSONObject jObject = new JSONObject(response);
					if (jObject.has("data")) {
						JSONArray jArray = (JSONArray) jObject.get("data");
						int size = jArray.length();
						for (int i = 0; i < size; i++) {
							// The casts assume each entry is an object with a string id and name;
							// a ClassCastException falls to the generic catch and keeps the
							// entries added so far.
							JSONObject obj = (JSONObject) jArray.get(i);
							if (obj.has("id")) {
								String key = (String) obj.get("id");
								if (obj.has("name")) {
									String value = (String) obj.get("name");
									facebookUsers.put(key, value);
								}
							}
						}
					}
				}
			} catch (JSONException e) {
				Logger.error(this, "JSON Error in response" + e.getMessage());
			} catch (Exception e) {
				Logger.error(this, "Error " + e.getMessage());
			}

			fillDataWhenBothLoaded();
			hideProgressInUiThread();
		}

		@Override
		public void onIOException(IOException e, Object state) {
			hideProgressInUiThread();
			showToastInUiThread(getResources().getString(R.string.facebook_error), Toast.LENGTH_SHORT);
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e, Object state) {
			hideProgressInUiThread();
			showToastInUiThread(getResources().getString(R.string.facebook_error), Toast.LENGTH_SHORT);
		}

		@Override
		public void onMalformedURLException(MalformedURLException e, Object state) {
			hideProgressInUiThread();
			showToastInUiThread(getResources().getString(R.string.facebook_error), Toast.LENGTH_SHORT);
		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
			hideProgressInUiThread();
			showToastInUiThread(getResources().getString(R.string.facebook_error), Toast.LENGTH_SHORT);
		}

	}
	
	
	/**
	 * Shared by both publish dialogs: success and failures show a toast, while cancel only logs.
	 */
	class FaceBookDialogListener implements DialogListener {

		@Override
		public void onComplete(Bundle values) {
			Logger.info(this, "Complete");
			showToastInUiThread(getResources().getString(R.string.shared_on_wall), Toast.LENGTH_SHORT);
		}

		@Override
		public void onFacebookError(FacebookError e) {
			Logger.info(this, "FacebookError");
			showToastInUiThread(getResources().getString(R.string.facebook_error), Toast.LENGTH_SHORT);
		}

		@Override
		public void onError(DialogError e) {
			Logger.info(this, "Dialog Complete");
			showToastInUiThread(getResources().getString(R.string.facebook_error), Toast.LENGTH_SHORT);
		}

		@Override
		public void onCancel() {
			Logger.info(this, "Cancel");
		}
	}
}
