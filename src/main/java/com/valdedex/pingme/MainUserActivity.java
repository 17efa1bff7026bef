/*
 * Lets the signed-in user change their status and edit their profile (first and last name, avatar)
 * on one screen that swaps between two layouts. editStatus and editProfile inflate a layout into
 * the placeholder and set currentState, which drives the options menu and the back key. Edits are
 * sent to the server as "user_set" commands by background tasks. Those tasks post numbered
 * messages to handleMessageActivity, which updates the local database and then closes the activity
 * or redraws the profile. Choosing the Facebook avatar chains several steps: authorize or restore
 * the session, fetch the Facebook id, store it on the server, then switch the server flag to the
 * Facebook avatar.
 */
package com.valdedex.pingme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.flurry.android.FlurryAgent;
import com.valdedex.pingme.common.AvatarItem;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.MainUserStatusItem;
import com.valdedex.pingme.common.json.NetworkCommandJson;
import com.valdedex.pingme.network.NetworkConnection;
import com.valdedex.pingme.network.SendCommandAsyncTask;
import com.valdedex.pingme.network.SendUserDataAsyncTask;
import com.valdedex.pingme.network.utils.CustomAsyncTask;
import com.valdedex.pingme.network.utils.JsonEventHelper;
import com.valdedex.pingme.network.utils.Operation;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.FacebookAvatarManager;
import com.valdedex.pingme.utils.Logger;
import com.valdedex.pingme.utils.SharedPreferencesHelper;
import com.valdedex.pingme.utils.SpansUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MainUserActivity
 * 
 *	Activity used to edit profile
 * 
 */
public class MainUserActivity extends CommonActivity implements OnClickListener{
	
	/**
	 * Set by checkDifference from the edit fields, and read by the handler for message 24 to
	 * update the stored name after the server accepts it.
	 */
	private String newLastName;

	private String newFirstName;

	/**
	 * Name of the private preferences file that holds the Facebook session; TOKEN and EXPIRES are
	 * the keys used by save and restore.
	 */
	private static final String KEY = "facebook-session";
    private static final String TOKEN = "access_token";
    private static final String EXPIRES = "expires_in";

	/**
	 * Created on first use in facebookImage; onActivityResult forwards the authorize result only
	 * while this is non-null.
	 */
	private Facebook facebook;
	private boolean isFacebook;
	/**
	 * PROFILE_1 means the status screen is shown and PROFILE_2 means the profile screen;
	 * onBackPressed and onPrepareOptionsMenu branch on it.
	 */
	private state currentState = state.PROFILE_1; 
	/**
	 * Kept so that sendStatus can ignore new requests while an earlier send is still running.
	 */
	private SendStatusAsyncTask sendUserStatus; 
	private MainUserItem mainUser;
	private long myFbId;

	/**
	 * Handle messages
	 * change data in database
	 */
	@Override
	protected void handleMessageActivity(Message message) {
		// Codes come in success and failure pairs from tasks started here: 109/110 from
		// SendStatusAsyncTask, 24/25 from SendUserDataAsyncTask, 106/105 and 107/108 from
		// SendCommandAsyncTask. facebookImage also posts 106 directly when the Facebook id is
		// already known.
		switch(message.what){
			case 110:{
				hideProgress();
				showToast("Error occured while changing status", Toast.LENGTH_SHORT);
				break;
			}
			case 109:{
				hideProgress();
				// The status row was already saved by the task; the cached main user is marked
				// stale before the activity closes.
				getDBHelper().setMainUserItemChanged();
				finish();
				break;
			}
			case 25:{
				showToast("Error occured while changing name", Toast.LENGTH_SHORT);
				break;
			}
			case 24:{
				getDBHelper().setMainUserItemChanged();
				MainUserItem item = getDBHelper().getCurrentMainUser();
				// The names are null if checkDifference never ran, and then the stored row is left
				// as it is.
				if (item!=null && newFirstName!=null && newLastName!=null){
					item.firstName = newFirstName;
					item.lastName = newLastName;
					item.insertOrUpdate();
				}
				
				getDBHelper().setMainUserItemChanged();
				finish();
				break;
			}
			case 105:{
				hideProgress();
				showToast("Error occured while changing avatar", Toast.LENGTH_SHORT);
				break;
			}
			// The Facebook id is now on the server. A second "user_set" turns on the Facebook
			// avatar in the state block; it reports 107 on success and 108 on failure.
			case 106:{
				hideProgress();
				MainUserItem item = getDBHelper().getCurrentMainUser();
				NetworkCommandJson userDataJson = new NetworkCommandJson(
						"user_set", item.extUserId);
				try{
					JSONObject baseObject = new JSONObject();
					// Written by UserDataRequestListener; when it is absent, the base object goes
					// out empty.
					String fbId = SharedPreferencesHelper.getInstance(this).getPreferences().getString("facebook_id", null);
					if (fbId!=null){
						baseObject.put("fb_id", Long.valueOf(fbId));
					}
					userDataJson.put("base", baseObject);
	
					JSONObject stateObject = new JSONObject();
					stateObject.put("use_fb_avatar", true);
					userDataJson.put("state", stateObject);
					SendCommandAsyncTask sendUserData = new SendCommandAsyncTask(
							getDBHelper(), this, 107,
							108);
					sendUserData.execute(userDataJson);
					
					FlurryAgent.onEvent("[Profile] Profile Updated");
				}catch(JSONException ex){
					ex.printStackTrace();
				}
				// The profile is redrawn at once, before the result of the second command arrives;
				// message 107 redraws it again.
				editProfile();
				break;
			}
			case 107:{
				hideProgress();
				// Mirrors the server change locally, both as a preference and in the main user
				// row, so that editProfile and setBigAvatar choose the Facebook picture.
				SharedPreferencesHelper.getInstance(this).putPreference("fb_avatar", true);
				MainUserItem item = getDBHelper().getCurrentMainUser();
				item.useFbAvatar = true;
				item.insertOrUpdate();
				getDBHelper().setMainUserItemChanged();
				editProfile();
				break;
			}
			case 108:{
				hideProgress();
				showToast("Error occured while changing avatar", Toast.LENGTH_SHORT);
				break;
			}
		}
	}
    
    @Override
    public void onBackPressed() {
    	// On the profile screen the back key finishes only when the names match the stored ones.
    	// Otherwise checkDifference opens the save dialog (if both names are non-blank) and the
    	// activity stays open. On the status screen the default back handling applies.
    	if (currentState == state.PROFILE_2){
    		final boolean namesChanged = checkDifference();
    		if (namesChanged==false){
    			finish();
    		}
    	}else{
    		super.onBackPressed();
    	}
    }
    
    /**
     * creates activity
     * it could be two type of activity
     * 1 - User profile
     * 2 - Edit status
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_user_layout);
		// No extras, or a "status" extra, opens the status screen; a "profile" extra opens the
		// profile. Extras with neither key leave the placeholder empty.
		Bundle bundle = getIntent().getExtras();
		if (bundle==null)
			editStatus();
		else if (bundle.get("status")!=null)
			editStatus();
		else if (bundle.get("profile")!=null)
			editProfile();
	}


    /**
     * Creates dialog
     */
    protected Dialog onCreateDialog(int id) {
    	// Builds the managed dialogs for this activity: the save-name confirmation and the photo
    	// source chooser. Any other id goes to the superclass.
    	Dialog dialog = null;
    	if (id==SAVE_NEW_NAME){
    		EditText firstText = (EditText) findViewById(R.id.first_name_edit_text);
    		EditText lastText = (EditText) findViewById(R.id.last_name_edit_text);
    		
    		// If the fields return null text, no dialog is built and null is returned.
    		if (firstText.getText()!=null && lastText.getText()!=null){
	        	AlertDialog.Builder builder = new AlertDialog.Builder(MainUserActivity.this);
	            builder.setTitle(getString(R.string.select));
	            builder.setMessage(getResources().getString(R.string.save_question));
	            builder.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {  
	              public void onClick(DialogInterface dialog, int whichButton) {  
	            	dialog.dismiss();
	        		// The fields are read again at click time because showDialog caches the dialog
	        		// it creates, so text captured when the dialog was built would be stale.
	        		EditText firstText = (EditText) findViewById(R.id.first_name_edit_text);
	        		EditText lastText = (EditText) findViewById(R.id.last_name_edit_text);
	        		String firstName = firstText.getText().toString().trim();
	    			String lastName = lastText.getText().toString().trim();
	    			// If either name is blank after trimming, nothing is sent and the dialog
	    			// simply closes.
	    			if (!firstName.equals("") && !lastName.equals("")){
		    			NetworkCommandJson userDataJson = new NetworkCommandJson("user_set", mainUser.extUserId);
		    			try{
			    			JSONObject baseObject = new JSONObject();
			    			baseObject.put("first_name", firstName);
			    			baseObject.put("last_name", lastName);
			    			userDataJson.put("base", baseObject);
			    			showProgress("Wait please...", false);
			    			// The task receives the new names and reports 24 or 25; message 24
			    			// then copies newFirstName and newLastName into the database.
			    			SendUserDataAsyncTask sendUserData = new SendUserDataAsyncTask(getDBHelper(), MainUserActivity.this, firstName, lastName,
			    					24, 25);
			    			sendUserData.execute(userDataJson);
			    			FlurryAgent.onEvent("[Profile] Profile Updated");
		    			}catch(JSONException ex){
		    				ex.printStackTrace();
		    			}
	    			}
	              }  
	            });  
	            builder.setNegativeButton(android.R.string.cancel, new Dialog.OnClickListener() {  
		              public void onClick(DialogInterface dialog, int whichButton) {  
		            	  dialog.dismiss();
		            	  // Cancel throws away the edits and returns to the status screen.
		            	  editStatus();
		              }  
	            });
	            dialog = builder.create();
    		}
    	}else if (id==CHANGE_PHOTO_DIALOG){
            // The list position picks the source: 0 camera, 1 gallery, 2 image search, and any
            // other position the Facebook picture.
            final CharSequence[] items = { getString(R.string.take_photo), getString(R.string.choose_photo), getString(R.string.google_image), getResources().getString(R.string.facebook_profile_image)};
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.change_photo));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    if (item == 0) {
                        takePhoto();
                    }
                    else if (item == 1) {
                        choosePhoto();
                    }
                    else if (item == 2) {
                        googleImage(null);
                    }else{
                        facebookImage();
                    }
                    dialog.dismiss();
                }
            });
            dialog = builder.create();
        	
    	}else{
    		dialog = super.onCreateDialog(id);
    	}
    	return dialog;
    }
    
    /**
     * It is used to get avatar from Facebook profile 
     * After that we used {@link FacebookAvatarManager} methods to select it
     */
    @SuppressWarnings("deprecation")
	private void facebookImage() {
		// The app id comes from the key store; without it the activity just finishes.
		if (facebook==null){
			String faceBookID = CommonUtils.getFromKeyStore("fb_id");
			if (faceBookID==null){
				finish();
				return;
			}else{
				facebook = new Facebook(faceBookID);
			}
		}
		// Loads the saved token and expiry into the client first, so that a still-valid session
		// skips the login dialog.
		restore(facebook);
		if (facebook.isSessionValid()){
			showProgress(getString(R.string.scan_contacts), false);
			showProgress(getString(R.string.scan_contacts), false);
			// If the manager already knows the id, the Graph request is skipped and message 106 is
			// posted directly to store it on the server.
			String fbId = FacebookAvatarManager.getInstance().getFbId();
			if (fbId==null){
				getFaceBookId();
			}else{
				getHandler().sendEmptyMessage(106);
			}				
		}else{
		    facebook.authorize(this, new DialogListener() {
		        @Override
		        public void onComplete(Bundle values) {
		        	// The session is saved so that restore finds a valid token on the next
		        	// attempt.
		        	save(facebook);
		        	SharedPreferencesHelper.getInstance(MainUserActivity.this).putPreference("facebook_registration",true);
		    		showProgress(getString(R.string.scan_contacts), false);
					String fbId = FacebookAvatarManager.getInstance().getFbId();
					if (fbId==null){
						getFaceBookId();
					}else{
						getHandler().sendEmptyMessage(106);
					}
		        }

		        @Override
		        public void onFacebookError(FacebookError error) {
		        	// Errors and cancel are only logged; no progress is shown on this path, so
		        	// nothing needs hiding.
		        	Logger.error(this,""+error.getMessage());
		        }

		        @Override
		        public void onError(DialogError e) {
		        	Logger.error(this,""+e.getMessage() );
		        }

		        @Override
		        public void onCancel() {
		        	Logger.info(this,"Cancel" );
		        }
		    });
		}		
	}   
    	
    /**
     * It is used to get personal data from Facebook profile
     */
	private void getFaceBookId(){
        // Sends an asynchronous Graph request for "me"; the result arrives in
        // UserDataRequestListener on a background thread.
        AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
        mAsyncRunner.request("me", new UserDataRequestListener());		
	}
	
	
	/**
	 * 
	 * Used {@link RequestListener}
     * Stores the Facebook id and sends it to server
     * 
     *  ON_COMPLETE - Updates data
     *  ON_ERROR - hides progress
     */
    private class UserDataRequestListener implements RequestListener {

		/**
		 * Runs off the UI thread. It pulls "id" from the response, stores it under "facebook_id"
		 * (read later by message 106) and then sends it to the server. Every failure path only
		 * hides the progress indicator.
		 */
		@Override
		public void onComplete(String response, Object state) {
	        JSONObject jsonData = null;
	        try {
	            jsonData = Util.parseJson(response);
	            final String id = jsonData.getString("id");
	            SharedPreferencesHelper.getInstance(MainUserActivity.this).putPreference("facebook_id", id);
	            // Switches to the UI thread before reading the database and starting the send
	            // task.
	            runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
			        	NetworkCommandJson userDataJson = new NetworkCommandJson("user_set", getDBHelper().getCurrentMainUser().extUserId);
				        try {
							JSONObject baseObject = new JSONObject();
							userDataJson.put("base", baseObject);
			            	// A non-numeric id throws here; the generic catch logs it and hides
			            	// progress.
			            	myFbId = Long.parseLong(id);			
			        		baseObject.put("fb_id", myFbId);
			        		SendCommandAsyncTask sendUserData = new SendCommandAsyncTask(getDBHelper(), MainUserActivity.this, 
			    					106, 105);
			        		sendUserData.execute(userDataJson);
				        }catch(Exception ex){
				        	Logger.error(this,""+ex.getMessage());
				        	getHandler().post( new Runnable(){
								@Override
								public void run() {
									hideProgress();
								}			        		
				        	});
				        }						
					}
				});
	        } catch (JSONException e) {
	        	Logger.error(this,"JSON Error in response" );
	        	getHandler().post( new Runnable(){
					@Override
					public void run() {
						hideProgress();
					}			        		
	        	});
	        } catch (FacebookError e) {
	        	Logger.error(this,"Facebook Error: " + e.getMessage());
	        	getHandler().post( new Runnable(){
					@Override
					public void run() {
						hideProgress();
					}			        		
	        	});
	        }
			
		}

		/**
		 * The remaining callbacks cover transport and Graph failures; each one posts hideProgress
		 * to the UI handler and does nothing else.
		 */
		@Override
		public void onIOException(IOException e, Object state) {
			getHandler().post( new Runnable(){
				@Override
				public void run() {
					hideProgress();
				}			        		
        	});
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			getHandler().post( new Runnable(){
				@Override
				public void run() {
					hideProgress();
				}			        		
        	});
		}

		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			getHandler().post( new Runnable(){
				@Override
				public void run() {
					hideProgress();
				}			        		
        	});
		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
			getHandler().post( new Runnable(){
				@Override
				public void run() {
					hideProgress();
				}			        		
        	});
		}			
	};

	/**
	 * Saves session for Facebook
	 */
	public boolean save(Facebook facebook) {
        // commit writes synchronously and returns whether the write succeeded.
        Editor editor = getSharedPreferences(KEY, MODE_PRIVATE).edit();
        editor.putString(TOKEN, facebook.getAccessToken());
        editor.putLong(EXPIRES, facebook.getAccessExpires());
        return editor.commit();
    }
	
	/**
	 * Restore session, if it is valid
	 */
	public boolean restore(Facebook facebook) {
        // With nothing saved, the token is null and the expiry 0, so isSessionValid returns false
        // and facebookImage falls back to authorize.
        SharedPreferences savedSession = getSharedPreferences(KEY, MODE_PRIVATE);
        facebook.setAccessToken(savedSession.getString(TOKEN, null));
        facebook.setAccessExpires(savedSession.getLong(EXPIRES, 0));
        return facebook.isSessionValid();
    }
	
	/**
	 * Clears session
	 */
	public static void clear(Context context) {
        // Static so that callers outside this activity can wipe the saved session; it removes
        // every key in the file.
        Editor editor = context.getSharedPreferences(KEY, MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }	
	
	protected void onStart() {
		getDBHelper().getCurrentStatusText();
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		// Dispatches clicks for views that registered this activity as their listener.
		int id = v.getId();
		switch (id) {
		case R.id.main_user_layout:{
			// The create-account state is set on the cached main user object before
			// CreateAccountActivity is opened.
			getDBHelper().getCurrentMainUser().state = MainUserItem.CREATE_ACCOUNT_INPUT_USER_DATA;
			Intent changeDataIntent = new Intent(MainUserActivity.this,
					CreateAccountActivity.class);
			startActivity(changeDataIntent);
			break;
		}

		case R.id.change_photo_button:{
			showDialog(CHANGE_PHOTO_DIALOG);
			break;
		}
		
		case R.id.change_status_button:{
			Intent changeStatusIntent = new Intent(this, ChangeStatusActivity.class);
			// The result comes back through onActivityResult, which redraws the profile.
			startActivityForResult(changeStatusIntent, ActivityRequests.REQUEST_NEW_STATUS);
			break;
		}
		
		default:
			break;
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for this request code are handed to the Facebook client to finish authorize; all
		// other results redraw the profile, even when the status screen was open.
		if (requestCode == 32665){
			if (facebook!=null){
				facebook.authorizeCallback(requestCode, resultCode, data);
			}
		}else{
			super.onActivityResult(requestCode, resultCode, data);
			editProfile();
		}
    }	

    /**
     * Creates profile 
     * Label1, edittext1, label2, edittext 2, button12
     */
	@SuppressWarnings("deprecation")
	private void editProfile(){
		// Marks the cached user stale and fetches it again, so the screen shows the latest
		// database values.
		currentState = state.PROFILE_2;
		
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mainUserView = inflater.inflate(R.layout.profile_layout, null);
        
		getDBHelper().setMainUserItemChanged();
		mainUser = getDBHelper().getCurrentMainUser();
		
		ViewGroup placeholderLayout = (ViewGroup)findViewById(R.id.placeholder_layout);
		// Old views are removed first, so repeated calls replace the screen instead of stacking
		// it.
		placeholderLayout.removeAllViews();
		placeholderLayout.addView(mainUserView);
		
		TextView nameTextView = (TextView) findViewById(R.id.contact_name_text_view);
		nameTextView.setText(mainUser.getVisibleName());

		TextView statusTextView = (TextView)findViewById(R.id.status_text);
		if (statusTextView!=null){
			String statusText = getDBHelper().getCurrentStatusText();
			// Falls back to blank spaces when no status text exists.
			if (statusText!=null)
				statusTextView.setText(statusText);
			else
				statusTextView.setText("     ");
		}
		// Tapping the profile card opens a new instance of this activity on the status screen,
		// through the "status" extra.
		mainUserView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainUserActivity.this, MainUserActivity.class);
				intent.putExtra("status", true);
				startActivityForResult(intent, ActivityRequests.REQUEST_NEW_STATUS);
			}
		});
        
		Button changePhotoButton =  (Button) findViewById(R.id.change_photo_button);
		changePhotoButton.setOnClickListener(this);

		EditText firstText = (EditText) findViewById(R.id.first_name_edit_text);
		EditText lastText = (EditText) findViewById(R.id.last_name_edit_text);
		// These values are the baseline that checkDifference compares against when back is
		// pressed.
		firstText.setText(mainUser.firstName);
		lastText.setText(mainUser.lastName);

		
		ImageView photoImageView = (ImageView) findViewById(R.id.photo_image_view);
		photoImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setBigAvatar();
			}
		});
		
		final AvatarItem avatarItem = getDBHelper().getAvatarItemForMainUser();
		// The stored avatar is used unless useFbAvatar is set. The Facebook picture is used only
		// if its id is known; otherwise the layout's default image stays.
		if (avatarItem!=null && mainUser!=null && mainUser.useFbAvatar==false){
			setAvatar(photoImageView, avatarItem);
		}else{
			String fbId = FacebookAvatarManager.getInstance().getFbId();
			if (fbId!=null){
				FacebookAvatarManager.getInstance().loadAvatar(photoImageView, fbId);
			}
		}		
		setTitleText(R.string.your_profile_title);
	}
	
	/**
	 * Creates status
	 * Label, edittxt1, button1*n, button2, label, edittext2, button3
	 */
	private void editStatus(){
		// Builds the status screen: a free-text status field with a send button, and one button
		// for each stored status.
		currentState = state.PROFILE_1;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View editStatusView = inflater.inflate(R.layout.edit_status_include, null);
		ViewGroup placeholderLayout = (ViewGroup)findViewById(R.id.placeholder_layout);
		placeholderLayout.removeAllViews();
		placeholderLayout.addView(editStatusView);
		
		// The background bitmap repeats in both directions to fill the placeholder.
		Bitmap backPattern = BitmapFactory.decodeResource(getResources(), R.drawable.bg_pattern);
		BitmapDrawable d = new BitmapDrawable(getResources(), backPattern);
		d.setDither(true);
		d.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		placeholderLayout.setBackgroundDrawable(d);
		
		mainUser = getDBHelper().getCurrentMainUser();
		setTitleText(R.string.your_profile);		

		final EditText customStatus = (EditText) findViewById(R.id.edit_custom_status);
		View sendCustomStatusButton = findViewById(R.id.send_custom_status_button);
		sendCustomStatusButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String newStatusText = null;
				if (customStatus!=null && customStatus.getText()!=null)
					newStatusText = customStatus.getText().toString();
				// Null or empty input is ignored and no request is sent.
				if (newStatusText==null || "".equals(newStatusText)){
					return;
				}
				getHandler().post(new Runnable(){
					@Override
					public void run() {
						showProgress("Please wait", false);
					}
				});
				createNewStatus(newStatusText);
			}
		});
		
		MainUserStatusItem[] statusItems = getDBHelper().getAllMainUserStatuses();
		LinearLayout predefinedStatuses = (LinearLayout)findViewById(R.id.predefined_statuses);			
		if (statusItems!=null){
			// Each button stores its status item in its tag, and the click handler reads it back
			// from there. The indicator is visible only on the row marked current.
			for (MainUserStatusItem item : statusItems){
				RelativeLayout button = (RelativeLayout) inflater.inflate(R.layout.status_button, null);
				TextView status = (TextView) button.findViewById(R.id.status_name);
				status.setText(item.text);
				View impView = button.findViewById(R.id.selected_status);
				if (item.current){
					impView.setVisibility(View.VISIBLE);
				}else{
					impView.setVisibility(View.GONE);
				}
				
				button.setTag(item);
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Object tag = v.getTag();
						if (tag instanceof MainUserStatusItem){
							getHandler().post(new Runnable(){
								@Override
								public void run() {
									showProgress("", true);
								}
							});
							MainUserStatusItem newStatus = (MainUserStatusItem) tag;
							MainUserStatusItem oldMainUserStatusItem = getDBHelper().getCurrentStatus();			
							// The currently stored status is passed as the old item, so the task
							// can clear its current flag after the server accepts the change.
							sendStatus(oldMainUserStatusItem, newStatus);
						}
					}
				});
				predefinedStatuses.addView(button);
			}
		}
		placeholderLayout.requestLayout();
		setTitleText(R.string.your_status);
	}
	
	 @Override
     public boolean onPrepareOptionsMenu(Menu menu) {
		 // The status screen gets a single "edit" item with id 1, which onOptionsItemSelected maps
		 // to editProfile; the profile screen uses the superclass menu.
		 boolean returnValue = true;
		 menu.clear();
		 if (currentState == state.PROFILE_1){
			menu.add(Menu.NONE, 1, Menu.NONE, getResources().getString(R.string.edit));
		 }else{
			 returnValue = super.onPrepareOptionsMenu(menu);
		 }
         return returnValue;
     }

     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
         switch (item.getItemId()) {
	         case 1: {
	    	 	editProfile();
	             break;
	         }
		 }
		 // Item 1 is handled locally, but the call still falls through to the superclass for every
		 // item.
		 return super.onOptionsItemSelected(item);
     }
	
	/**
	 * Sends status to server
	 * 
	 * @param oldItem
	 * @param newItem
	 */
	private void sendStatus(MainUserStatusItem oldItem, MainUserStatusItem newItem){
		// A new task starts only when there is none, or the previous one was cancelled or has
		// finished; a request made during a pending send is dropped.
		if (sendUserStatus ==null || sendUserStatus.isCancelled() || sendUserStatus.getStatus()==CustomAsyncTask.Status.FINISHED){
			sendUserStatus = new SendStatusAsyncTask(this);
			sendUserStatus.init(oldItem, newItem);
			sendUserStatus.execute();		
		}
	}
	
	/**
	 * Creates Popup window with bigger avatar
	 */
	@SuppressWarnings("deprecation")
	private void setBigAvatar()
	{
		// Any open avatar popup is closed first, so repeated taps never stack popups.
		if (popupWindow != null && popupWindow.isShowing()){
			popupWindow.dismiss();
		}
		AvatarItem avatarItem = getDBHelper().getAvatarItemForMainUser();
		MainUserItem mainUserItem = getDBHelper().getCurrentMainUser();
		if (avatarItem!=null && mainUserItem!=null && mainUser.useFbAvatar==false){
			View view = findViewById(R.id.root_layout);
			RelativeLayout layout = new RelativeLayout(this);
			ImageView imageView = new ImageView(this);
			Drawable drawableBig = getResources().getDrawable(R.drawable.avatar);
			imageView.setImageDrawable(drawableBig);
			setAvatarOriginal(imageView, avatarItem);
			
			popupWindow = new PopupWindow(imageView);
			// The popup is a square based on the smaller side of the root layout, minus 20 px; for
			// example, a 480×800 root gives a 460×460 popup.
			int height = Math.min(view.getWidth(), view.getHeight());
			popupWindow.setHeight(height - 20);
			popupWindow.setWidth(height - 20);
			popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
			popupWindow.setTouchable(true);
			popupWindow.setOutsideTouchable(false);
			imageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});
		}else{
			// The Facebook branch is used only when the id is known and the user chose the
			// Facebook avatar; otherwise no popup opens.
			String fbId = FacebookAvatarManager.getInstance().getFbId();
			if (fbId!=null && mainUserItem!=null && mainUserItem.useFbAvatar==true){
				View view = findViewById(R.id.root_layout);
				RelativeLayout layout = new RelativeLayout(this);
				ImageView imageView = new ImageView(this);
				Drawable drawableBig = getResources().getDrawable(R.drawable.avatar);
				imageView.setImageDrawable(drawableBig);
				FacebookAvatarManager.getInstance().loadAvatar(imageView, fbId);
				
				popupWindow = new PopupWindow(imageView);
				int height = Math.min(view.getWidth(), view.getHeight());
				popupWindow.setHeight(height - 20);
				popupWindow.setWidth(height - 20);
				popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
				popupWindow.setTouchable(true);
				popupWindow.setOutsideTouchable(false);
				imageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						popupWindow.dismiss();
					}
				});
				
			}			
		}
	}	
	
	/**
	 * Sends Status to server
	 *
	 */
	public class SendStatusAsyncTask extends CustomAsyncTask<NetworkCommandJson, Integer, JSONArray> {

		/**
		 * Set through init before execute; doInBackground reads newItem.text, and onPostExecute
		 * updates both items' current flags.
		 */
		private MainUserStatusItem oldItem;
		private MainUserStatusItem newItem;
		/**
		 * Holds the activity weakly so the task does not keep it alive; each use checks get()
		 * before posting.
		 */
		private WeakReference<Context> mContext;
		
		public SendStatusAsyncTask(Context context){
			mContext = new WeakReference<Context>(context);
		}
		
		public void init(MainUserStatusItem oldItem, MainUserStatusItem newItem){
			this.oldItem = oldItem;
			this.newItem = newItem;
		}
		
		@Override
		protected JSONArray doInBackground(NetworkCommandJson... arg0) {
			// The varargs are ignored; the command is built from newItem and the current main
			// user.
			MainUserItem mainUserItem = MainUserActivity.this.getDBHelper().getCurrentMainUser();
			NetworkCommandJson userDataJson = new NetworkCommandJson("user_set", mainUserItem.extUserId);
			try{
    			JSONObject baseObject = new JSONObject();
    			userDataJson.put("base", baseObject);
    			JSONObject propertiesObject = new JSONObject();
				String status = newItem.text;
					// A null or empty status is sent as an empty string, so the key is always
					// present.
					if (status!=null && !"".equals(status)){
						propertiesObject.put("status", status);
					}else{
						propertiesObject.put("status", "");
					}
    			userDataJson.put("state", propertiesObject);
    			CommonUtils.addAuth(userDataJson);
			}catch(JSONException ex){
				ex.printStackTrace();
				return null;
			}
			
			String postData = userDataJson.toString();
			
			Operation operation = new Operation();
			operation.postData = postData;
			operation.serviceUrl = "https://p.service.example/v1/push";
			operation.requestProperties = new HashMap<String, String>();
			operation.requestProperties.put("Content-Type", "application/json");
			NetworkConnection connection = new NetworkConnection();
			JSONArray array = null;
			// Makes up to three attempts. A null response waits 3 s and retries; a parse error or
			// any other exception retries at once. An empty body counts as success and yields an
			// empty array.
			for (int i=0;i<3;i++){
				try{
					if (isCancelled())
						break;
					String response = connection.post(operation);
					if (response==null){
						synchronized (this) {
							this.wait(3000L);							
						}
						continue;
					}
					
					try{
						if (response!=null){
							if (response.equals("")){
								array = new JSONArray();
								break;
							}else{
								array = new JSONArray(response);
								// A non-empty reply is passed to JsonEventHelper before the loop
								// ends.
								if (array.length()!=0)
									JsonEventHelper.getInstance().addJsonArray(array);
								break;
							}
						}
					}catch(JSONException ex){
						ex.printStackTrace();
						continue;
					}					
					
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
			// Null here means cancellation, a JSON build failure or three failed attempts;
			// onPostExecute treats it as failure.
			return array;
		}			
		
		@Override
		protected void onPostExecute(JSONArray result) {
			// Failure posts 110 after 500 ms, which hides progress and shows a toast.
			if (result==null){
				if (mContext!=null && mContext.get()!=null){
					((CommonActivity) mContext.get()).getHandler().sendEmptyMessageDelayed(110, 500);
				}
			}else{
				FlurryAgent.onEvent("[Profile] Status Changed");
				// The old item loses its current flag and the new one gains it, and both rows are
				// saved before the activity is told through 109.
				if (oldItem!=null){
					oldItem.current = false;
					oldItem.insertOrUpdate();
				}
				newItem.current = true;
				newItem.insertOrUpdate();
				if (mContext!=null && mContext.get()!=null){
					Message message = Message.obtain();
					message.what = 109;
					message.obj = result;
					((CommonActivity) mContext.get()).getHandler().sendMessage(message);
				}			
				
			}
		}	
	}
	
	/**
	 * Creates editmessage item
	 * sends event request to server
	 * 
	 * @param statusText
	 */
	private void createNewStatus(String statusText){
		// Reuses the single non-predefined status row when one exists; otherwise it creates a new
		// row tied to the current main user.
		MainUserStatusItem oldItem = getDBHelper().getCurrentStatus();
		MainUserStatusItem newItem = getDBHelper().getNotPredefinedStatus();
		if (newItem==null){
			newItem = new MainUserStatusItem(getDBHelper());
			MainUserItem mainUserItem = getDBHelper().getCurrentMainUser();
			newItem.mainUserId = mainUserItem._id;
			newItem.predefined = false;
		}
		newItem.text = statusText;
		// Progress is shown at once; the send button also posts its own showProgress call.
		showProgress("", true);
		sendStatus(oldItem, newItem);
	}
	
	/**
	 * Fill data from MainUser
	 */
	private void fillMainUserData(View mainUserView) {
		// Fills a profile view from the current main user: status text, avatar and visible name.
		TextView statusView = (TextView) mainUserView.findViewById(R.id.status_text);
		mainUser = getDBHelper().getCurrentMainUser();
		
		if (mainUser.getStatusText()!=null){
			String statusText = mainUser.getStatusText();
			if (statusText!=null && statusText.length()>0){
				SpannableStringBuilder builder = new SpannableStringBuilder();
				int dimension = (int) statusView.getTextSize(); 
				// Steps through the text by code point, so a character outside the basic plane
				// (two chars) is passed to SpansUtil once, with i advancing by 2.
				for (int i = 0, charCount; i < statusText.length(); i += charCount) {
				    int codePoint = statusText.codePointAt(i);
				    charCount = Character.charCount(codePoint);
				    SpansUtil.applyImageSpan(this, builder, dimension, i, codePoint);
				}
				statusView.setText(builder);
			}else{
				statusView.setText(statusText);
			}
		}else{
			statusView.setText("");
		}
		
		ImageView photoImageView = (ImageView) mainUserView.findViewById(R.id.photo_image_view);
		final AvatarItem avatarItem = getDBHelper().getAvatarItemForMainUser();
		// Uses the same avatar choice as editProfile: the stored image unless the Facebook avatar
		// is selected.
		if (avatarItem!=null && mainUser.useFbAvatar==false){
			setAvatar(photoImageView, avatarItem);
		}else{
			String fbId = FacebookAvatarManager.getInstance().getFbId();
			if (fbId!=null){
				FacebookAvatarManager.getInstance().loadAvatar(photoImageView, fbId);
			}
		}
		TextView nameTextView = (TextView) mainUserView.findViewById(R.id.contact_name_text_view);
		nameTextView.setText(mainUser.getVisibleName());
	}
	
	/**
	 * Checks data change in profile
	 */
	private boolean checkDifference() {
		// Reads both edit fields into newFirstName and newLastName, for use by message 24. It
		// returns true if either differs from the stored name, but opens the save dialog only when
		// both are non-blank. A blank name therefore still returns true, so onBackPressed neither
		// finishes nor shows a dialog.
		boolean isDifferent = false;
		ViewGroup placeholderLayout = (ViewGroup)findViewById(R.id.placeholder_layout);
		mainUser = getDBHelper().getCurrentMainUser();
		EditText firstNameEditText = (EditText)placeholderLayout.findViewById(R.id.first_name_edit_text);
		EditText lastNameEditText = (EditText)placeholderLayout.findViewById(R.id.last_name_edit_text);
		newFirstName = null;
		if (firstNameEditText.getText()!=null){
			newFirstName = firstNameEditText.getText().toString();
		}
		newLastName = null;
		if (lastNameEditText.getText()!=null){
			newLastName = lastNameEditText.getText().toString();
		}
		
		if (!mainUser.firstName.equals(newFirstName)){
			isDifferent = true;
		}
		if (!mainUser.lastName.equals(newLastName)){
			isDifferent = true;
		}
		if (isDifferent && newFirstName!=null && !"".equals(newFirstName.trim()) && newLastName!=null && !"".equals(newLastName.trim())){
			showDialog(SAVE_NEW_NAME);
		}
		
		return isDifferent;
	}
	
	private enum state{
		PROFILE_1,
		PROFILE_2
	}
}
