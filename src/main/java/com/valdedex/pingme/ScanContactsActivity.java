/*
 * Finds which of the user's contacts already use the app, taking them from one of three sources
 * picked by the "type" intent extra: the phone address book, the Facebook friend list, or a single
 * phone number. Matches are shown in a list, or as a detail card with an add button; when nothing
 * matches, an invite panel is shown instead. Background tasks and Facebook request listeners
 * report back either through the FinishListener callbacks or through handler messages, and
 * handleMessageActivity routes those to updateData, updateDataFaceBook or updateUserData. The
 * Facebook path runs in order: restore or authorize a session, request "me" for the user's own id,
 * send that id in a user_set command, then on message 24 request "me/friends" and search those
 * ids. The isFacebook and isFirstStart fields decide whether progress is hidden, which completion
 * flags are written and whether the activity closes after a scan.
 */
package com.valdedex.pingme;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.flurry.android.FlurryAgent;
import com.valdedex.pingme.adapters.UsersAdapter;
import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.common.AvatarItem;
import com.valdedex.pingme.common.BaseDBObject;
import com.valdedex.pingme.common.MessageThreadItem;
import com.valdedex.pingme.common.UserIdentifierItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.common.UserThreadRels;
import com.valdedex.pingme.common.json.NetworkCommandJson;
import com.valdedex.pingme.network.SendCommandAsyncTask;
import com.valdedex.pingme.network.contacts.PmeContactsAsyncTask;
import com.valdedex.pingme.network.contacts.SearchByNumberAsyncTask;
import com.valdedex.pingme.network.contacts.SearchInContactsAsyncTask;
import com.valdedex.pingme.network.contacts.SearchInFBContactsAsyncTask;
import com.valdedex.pingme.network.utils.CustomAsyncTask;
import com.valdedex.pingme.network.utils.ImageDownloader;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.FacebookAvatarManager;
import com.valdedex.pingme.utils.Logger;
import com.valdedex.pingme.utils.SharedPreferencesHelper;
import com.valdedex.pingme.utils.SpansUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SendCommandAsyncTask.FinishListener so that the user_set command sent in the Facebook
 * path can call onFinishCommand or onErrorCommand on this activity.
 */
public class ScanContactsActivity extends CommonActivity implements SendCommandAsyncTask.FinishListener {
    /**
     * Keys inside the private "facebook-session" preferences file where save stores the session
     * token and expiry, restore reads them back and clear wipes them.
     */
    private static final String TOKEN = "access_token";
    private static final String EXPIRES = "expires_in";
    private static final String KEY = "facebook-session";

    /**
     * True when the screen runs as part of a first launch. When true, updateData closes the
     * activity once a scan is done, and the Facebook search task receives forUpdate as false.
     */
    private boolean isFirstStart = false;

    /**
     * Selects Facebook behaviour: progress stays visible in the completion callbacks, updateData
     * only sets a flag, and updateDataFaceBook acts only when this is true.
     */
    private boolean isFacebook = false;

    /**
     * Client created in onCreate from the stored "fb_id" value and shared by authorization, both
     * request runners and onActivityResult; it stays null in the other modes.
     */
    private Facebook facebook;

    /**
     * The ListView most recently bound to a UsersAdapter; ListItemClickListener reads its adapter,
     * so it must be assigned before a row can be tapped.
     */
    private ListView list;

    /**
     * The user's own Facebook id, parsed in UserDataRequestListener and removed from the friend
     * ids; it stays 0 until the "me" request succeeds.
     */
    private long myFbId;

    @Override
    protected void handleMessageActivity(Message msg) {
        // Codes 55 and 56 pass msg.obj, or null, to updateUserData, and null ends in the invite
        // panel; 53 and 25 show Facebook matches; 24 and 25 are the two codes given to the
        // user_set SendCommandAsyncTask.
        switch (msg.what) {
            case 55:
                hideProgress();
                updateUserData((Object[]) msg.obj);
                break;
            case 56:
                hideProgress();
                updateUserData(null);
                break;
            case 53:
                hideProgress();
                // Only code 53 records scan_completed before showing the Facebook results; code 25
                // shows them without setting that flag.
                SharedPreferencesHelper.getInstance(this).putPreference("scan_completed", true);
                updateDataFaceBook(msg);
                break;
            case 24:
                // The friends request runs off the UI thread, which is why
                // UserFriendsRequestListener posts its UI work to the handler.
                AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
                mAsyncRunner.request("me/friends", new UserFriendsRequestListener());
                break;
            case 60:
                hideProgress();
                updateData();
                break;
            case 54:
                hideProgress();
                break;
            case 61:
                hideProgress();
                // Code 61 only hides progress and shows a fixed toast; no list or invite panel is
                // added.
                showToast("Error occured", Toast.LENGTH_SHORT);
                break;
            case 25:
                hideProgress();
                updateDataFaceBook(msg);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result of the Facebook authorization activity
        if (32665 == requestCode) {
            // The client exists only in Facebook mode, so in any other mode this result is ignored
            // rather than forwarded to authorizeCallback.
            if (facebook != null) {
                facebook.authorizeCallback(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_contacts_layout);

        TextView tv = (TextView) findViewById(R.id.title_text_view);
        tv.setText(getString(R.string.search));

        Bundle b = getIntent().getExtras();
        // Without extras there is no scan type to act on, so the activity closes at once.
        if (b == null) {
            finish();
            return;
        }

        String type = (String) b.get("type");
        if ("facebook".equals(type)) {
            isFacebook = true;
            isFirstStart = false;
            // Any Boolean value, even false, marks a first start; a missing extra or a value of
            // another type leaves isFirstStart false.
            Object ffb = b.get("first_facebook");
            if (ffb instanceof Boolean) {
                isFirstStart = true;
            }
            if (facebook == null) {
                // Without a stored application id no client can be built, so the Facebook scan is
                // abandoned.
                String fbId = CommonUtils.getFromKeyStore("fb_id");
                if (fbId == null) {
                    finish();
                    return;
                }
                facebook = new Facebook(fbId);
            }
            // The saved token and expiry are loaded before the validity check, so a session stored
            // by an earlier run skips the login dialog.
            restore(facebook);
            if (facebook.isSessionValid()) {
                showProgress(getString(R.string.scan_contacts), false);
                getFaceBookId();
            } else {
                // The login result comes back through onActivityResult and authorizeCallback into
                // this listener. On success the session is saved and the same getFaceBookId step
                // runs as for a valid session; on error or cancel the result is only logged and no
                // progress, list or invite panel is shown.
                facebook.authorize(this, new Facebook.DialogListener() {
                    @Override
                    public void onComplete(Bundle values) {
                        save(facebook);
                        SharedPreferencesHelper.getInstance(ScanContactsActivity.this).putPreference("facebook_registration", true);
                        showProgress(getString(R.string.scan_contacts), false);
                        getFaceBookId();
                    }

                    @Override
                    public void onFacebookError(FacebookError error) {
                        Logger.error(this, "" + error.getMessage());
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
        } else if ("phonebook".equals(type)) {
            // Defaults to true, so the first address book scan counts as a first start; the write
            // to "is_first_start" after the scan starts makes later launches false.
            isFirstStart = SharedPreferencesHelper
                    .getInstance(this)
                    .getPreferences()
                    .getBoolean("is_first_start", true);
            SearchInContactsAsyncTask pmeAsynkTask = new SearchInContactsAsyncTask(getDBHelper(), this);
            if (pmeAsynkTask == null || pmeAsynkTask.getStatus() != CustomAsyncTask.Status.RUNNING) {
                // Progress is shown before execute so that it covers the whole scan; a completion
                // callback or handler message hides it again.
                showProgress(getString(R.string.scan_contacts), false);
                pmeAsynkTask.execute();
                FlurryAgent.onEvent("[Viral] Scan Address Book");
            }
            if (isFirstStart) {
                // ask_scan is set only on a first-start address book scan.
                SharedPreferencesHelper.getInstance(this).putPreference("ask_scan", true);
            }
            SharedPreferencesHelper.getInstance(this).putPreference("is_first_start", false);
        } else if ("by_number".equals(type)) {
            String number = (String) b.get("number");
            if (number != null && !number.equals("")) {
                // The shared instance is checked so that a second number search does not start
                // while one is still running; in that case no progress is shown and nothing new
                // begins.
                SearchByNumberAsyncTask pmeAsynkTask = SearchByNumberAsyncTask.getInstance();
                if (pmeAsynkTask == null || pmeAsynkTask.getStatus() != CustomAsyncTask.Status.RUNNING) {
                    showProgress(getString(R.string.scan_contacts), false);
                    pmeAsynkTask = new SearchByNumberAsyncTask(getDBHelper(), this);
                    pmeAsynkTask.execute(number);
                    FlurryAgent.onEvent("[Viral] Add a Friend By Phone Number");
                }
                SharedPreferencesHelper.getInstance(this).putPreference("is_first_start", false);
            } else {
                // A missing or empty number leaves nothing to search, so the activity closes.
                finish();
            }
        }
    }

    /**
     * First step of the Facebook path: the "me" response is handled by UserDataRequestListener on
     * a background thread.
     */
    private void getFaceBookId() {
        AsyncFacebookRunner mAsyncRunner = new AsyncFacebookRunner(facebook);
        mAsyncRunner.request("me", new UserDataRequestListener());
    }

    @Override
    public void onOperationCompleted() {
        if (!isFacebook) {
            hideProgress();
        }
        updateData();
    }

    @Override
    public void onFinishCommand() {
        if (!isFacebook) {
            hideProgress();
        }
        updateData();
    }

    @Override
    public void onErrorCommand() {
        hideProgress();
    }

    /**
     * Marks the scan as completed. For non-Facebook scans it reads "last_scan_id" (default 0) from
     * the application preferences, lists the matching visible users, and falls back to the invite
     * panel when there are none. For Facebook scans it only sets "facebook_scan_completed". On a
     * first start the activity then closes, even though a list or panel has just been built.
     */
    private void updateData() {
        SharedPreferencesHelper.getInstance(this)
                .putPreference("scan_completed", true);

        if (!isFacebook) {
            long lastUpdateId = SharedPreferencesHelper
                    .getInstance(PingMeApplication.getApplication())
                    .getPreferences()
                    .getLong("last_scan_id",
                            0);
            ArrayList<UserItem> userItems = getDBHelper().getVisibleUserItemsHasPersonalRecordIdAndUpdateId(lastUpdateId);
            // The user query runs before this call, which takes the same id, so the list reflects
            // the database as it was before this update.
            getDBHelper().updateUsersNotHasUpdateId(lastUpdateId);
            if (userItems != null && userItems.size() != 0) {
                list = (ListView) findViewById(R.id.found_users);
                UsersAdapter usersAdapter = new UsersAdapter(this,
                        null,
                        userItems,
                        getDBHelper());
                usersAdapter.setBackgroundColor(Color.WHITE);
                list.setAdapter(usersAdapter);
                list.setOnItemClickListener(new ListItemClickListener());
            } else {
                invite();
            }
        } else {
            SharedPreferencesHelper.getInstance(this).putPreference("facebook_scan_completed", true);
        }
        if (isFirstStart) {
            finish();
        }
    }

    /**
     * msg.obj is treated as a list of Facebook ids, which getUserItemsWithFB maps to local users.
     * When users are found, a PmeContactsAsyncTask runs in the background while the list is shown;
     * a null object or no users leads to the invite panel. The completion flag is written even
     * when isFacebook is false, and in that case nothing else happens.
     */
    private void updateDataFaceBook(Message msg) {
        SharedPreferencesHelper.getInstance(this)
                .putPreference("facebook_scan_completed", true);

        if (isFacebook) {
            if (msg.obj != null) {
                final ArrayList<UserItem> userItems = getDBHelper().getUserItemsWithFB((ArrayList) msg.obj);
                if (userItems != null && userItems.size() != 0) {
                    PmeContactsAsyncTask pmeAsynkTask = new PmeContactsAsyncTask(this, getDBHelper());
                    pmeAsynkTask.execute(new Boolean[0]);
                    list = (ListView) findViewById(R.id.found_users);
                    UsersAdapter usersAdapter = new UsersAdapter(this,
                            null,
                            userItems,
                            getDBHelper());
                    usersAdapter.setBackgroundColor(Color.WHITE);
                    list.setAdapter(usersAdapter);
                    list.setOnItemClickListener(new ListItemClickListener());
                } else {
                    invite();
                }
            } else {
                invite();
            }
        }
    }

    /**
     * obj is read as [0] a UserItem, [1] a UserIdentifierItem array and [2] an AvatarItem. A user
     * who is unknown locally (_id -1) or not visible gets a detail card with an add button; a
     * known, visible user gets a one-row list. A null obj, or one whose first slot is not a
     * UserItem, leaves rItem null and ends in the invite panel: for example, code 56 passes null,
     * giving an empty list and then invite().
     */
    private void updateUserData(final Object[] obj) {
        UserItem rItem = null;

        if (obj != null && obj.length > 0) {
            if (obj[0] != null && obj[0] instanceof UserItem) {
                rItem = (UserItem) obj[0];
            }
        }

        if (obj != null && rItem != null && (rItem._id == -1 || !rItem.visible)) {

            RelativeLayout layout = (RelativeLayout) findViewById(R.id.root_layout);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.user_info, null);

            final String contactVisibleName = rItem.getVisibleName();
            TextView vTextView = (TextView) v.findViewById(R.id.contact_name_text_view);
            vTextView.setText(contactVisibleName);
            String status = rItem.status;
            if (status == null) {
                status = "";
            }

            ImageView photoImageView = (ImageView) v.findViewById(R.id.photo_image_view);
            // The avatar is linked to this user and to the current main user, and flagged as
            // uploaded but not loaded, before it is drawn. It is drawn through setAvatar only when
            // the user does not use a Facebook avatar; otherwise the Facebook picture is loaded by
            // fbId below.
            if (obj.length > 1 && obj[2] != null && obj[2] instanceof AvatarItem) {
                AvatarItem avatarItem = (AvatarItem) obj[2];
                avatarItem.userItemId = rItem._id;
                avatarItem.mainUserId = getDBHelper().getCurrentMainUser()._id;
                avatarItem.isUploaded = true;
                avatarItem.isLoaded = false;
                if (!rItem.useFbAvatar) {
                    setAvatar(photoImageView, avatarItem, rItem.extUserId);
                }
            }
            if (rItem != null && rItem.useFbAvatar && rItem.fbId != null) {
                FacebookAvatarManager.getInstance().loadAvatar(photoImageView, rItem.fbId);
            }
            SpansUtil.applySpan(this,
                    status,
                    (TextView) v.findViewById(R.id.contact_status_text_view));

            Button save = (Button) v.findViewById(R.id.add_to_contacts_button);
            // obj[0] is the same object as rItem. It is made visible, undeleted and saved; a
            // result of -1 leaves the card open with nothing else done. On success the contacts
            // task starts, the avatar is saved with rItem._id as read after the save, and each
            // identifier is stored only when no stored identifier has the same number, which
            // avoids duplicate rows. The activity then closes.
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserItem rItem = (UserItem) obj[0];
                    rItem.visible = true;
                    rItem.deleted = false;
                    long id = rItem.insertOrUpdate();
                    if (id != -1) {
                        PmeContactsAsyncTask pmeAsynkTask = new PmeContactsAsyncTask(ScanContactsActivity.this, getDBHelper());
                        pmeAsynkTask.execute(new Boolean[0]);
                        if (obj.length > 1 && obj[2] != null && obj[2] instanceof AvatarItem) {
                            AvatarItem aItem = (AvatarItem) obj[2];
                            aItem.userItemId = rItem._id;
                            aItem.insertOrUpdate();
                        }
                        if (obj.length > 1 && obj[1] != null && obj[1] instanceof UserIdentifierItem[]) {
                            UserIdentifierItem[] identifiers = (UserIdentifierItem[]) obj[1];
                            for (UserIdentifierItem identifier : identifiers) {
                                if (identifier != null) {
                                    UserIdentifierItem[] uis = getDBHelper().getUserIdentifierWithNumber(identifier.identifier);
                                    if (uis == null || uis.length == 0) {
                                        identifier.userItemId = rItem._id;
                                        identifier.insertOrUpdate();
                                    }
                                }
                            }
                        }
                        finish();
                    }
                }

            });
            // The card is placed in the root layout below the title reference view, in the same
            // position the invite panel uses.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.addRule(RelativeLayout.BELOW, R.id.title_layout_ref);

            layout.addView(v, params);
        } else {
            ArrayList<UserItem> userItems = new ArrayList<UserItem>();
            if (rItem != null) {
                userItems.add(rItem);
            }
            if (userItems.size() > 0) {
                list = (ListView) findViewById(R.id.found_users);
                UsersAdapter usersAdapter = new UsersAdapter(this,
                        null,
                        userItems,
                        getDBHelper());
                usersAdapter.setBackgroundColor(Color.WHITE);
                list.setAdapter(usersAdapter);
                list.setOnItemClickListener(new ListItemClickListener());
            } else {
                invite();
            }
        }
    }

    /**
     * Returns early when there is no avatar item or the external user id is 0. The cache key is
     * the avatar id plus "_2x" in the AVATARS cache, so id "abc" becomes "abc_2x". On a cache
     * miss, ImageDownloader fetches that same key at size 60, using the bucket id and the user id
     * as text.
     */
    protected void setAvatar(ImageView view, AvatarItem aItem, int extUserId) {
        if (aItem == null || extUserId == 0) {
            return;
        }

        String extAvatarId = aItem.extAvatarId;
        // Try the cached bitmap first
        Bitmap bmp = CacheManager.loadBitmap(extAvatarId + "_2x", CacheManager.TYPE.AVATARS);

        if (bmp != null) {
            view.setImageBitmap(bmp);
        } else {
            ImageDownloader downloader = new ImageDownloader();
            downloader.setSize(60);
            downloader.download(extAvatarId + "_2x", view, aItem.extBucketId, String.valueOf(extUserId), aItem, this, true);
        }
    }

    /**
     * Inflates the invite panel below the title and wires its button to open InviteActivity; each
     * call adds a new view to the root layout.
     */
    private void invite() {
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.root_layout);

        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.invite_not_user_layout, null);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.addRule(RelativeLayout.BELOW, R.id.title_layout_ref);

        layout.addView(v, params);
        Button inviteButton = (Button) v.findViewById(R.id.invite_button);
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ScanContactsActivity.this, InviteActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * Writes the token and expiry into the private session file; commit writes synchronously and
     * returns whether the write succeeded.
     */
    public boolean save(Facebook session) {
        SharedPreferences.Editor editor = getSharedPreferences(KEY, Context.MODE_PRIVATE)
                .edit();
        editor.putString(TOKEN, session.getAccessToken());
        editor.putLong(EXPIRES, session.getAccessExpires());
        return editor.commit();
    }

    /**
     * Missing values become a null token and a 0 expiry, and the return value is the client's own
     * validity check after they are applied.
     */
    public boolean restore(Facebook session) {
        SharedPreferences savedSession = getSharedPreferences(KEY,
                Context.MODE_PRIVATE);
        session.setAccessToken(savedSession.getString(TOKEN, null));
        session.setAccessExpires(savedSession.getLong(EXPIRES, 0));
        return session.isSessionValid();
    }

    /**
     * Static and takes any Context; it removes every key in the session file, so the next restore
     * gives a null token and a 0 expiry.
     */
    public static void clear(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE)
                .edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Called on the runner's background thread. It stores the "facebook_id" preference, then on
     * the UI thread builds a user_set command whose base object carries fb_id and sends it with
     * codes 24 and 25, with this activity as its finish listener. Every failure path, including
     * each transport callback, posts hideProgress to the handler because none of them runs on the
     * UI thread.
     */
    private class UserDataRequestListener implements AsyncFacebookRunner.RequestListener {
        public void onComplete(final String response, final Object state) {
            JSONObject jsonData;
            try {
                jsonData = Util.parseJson(response);

                final String id = jsonData.getString("id");

                SharedPreferencesHelper.getInstance(ScanContactsActivity.this)
                        .putPreference("facebook_id", id);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NetworkCommandJson userDataJson = new NetworkCommandJson("user_set",
                                getDBHelper().getCurrentMainUser().extUserId);

                        try {
                            JSONObject base = new JSONObject();
                            userDataJson.put("base", base);
                            // myFbId is set on the UI thread before the command is sent, and the
                            // friends listener later compares each friend id against it. A
                            // non-numeric id makes parseLong throw, which the general catch logs
                            // before hiding progress.
                            myFbId = Long.parseLong(id);
                            base.put("fb_id", myFbId);
                            SendCommandAsyncTask asyncTask = new SendCommandAsyncTask(getDBHelper(),
                                    ScanContactsActivity.this,
                                    24,
                                    25);

                            asyncTask.setFinishListenerRef(ScanContactsActivity.this);
                            asyncTask.execute(userDataJson);

                        } catch (Exception e) {
                            Logger.error(this, "" + e.getMessage());
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    hideProgress();
                                }
                            });
                        }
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

        public void onIOException(IOException e, Object state) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                }
            });
        }

        public void onFileNotFoundException(FileNotFoundException e,
                                            Object state) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                }
            });
        }

        public void onMalformedURLException(MalformedURLException e,
                                            Object state) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                }
            });
        }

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
     * Collects numeric ids from the "data" array of the friends response and skips the user's own
     * id: with friends "10" and "20" and myFbId 20, the list is [10]. A non-empty list starts the
     * Facebook search from this background thread after posting a progress display; an empty list
     * posts hideProgress and the invite panel. Parse and Facebook errors are only logged, and the
     * transport callbacks do nothing.
     */
    private class UserFriendsRequestListener implements AsyncFacebookRunner.RequestListener {
        public void onComplete(final String response, final Object state) {
            JSONObject jsonData;
            try {
                ArrayList<Long> facebookIds = new ArrayList<Long>();
                jsonData = Util.parseJson(response);
                if (jsonData != null && jsonData.has("data")) {
                    JSONArray jArray = (JSONArray) jsonData.get("data");
                    if (jArray != null) {
                        int length = jArray.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject item = (JSONObject) jArray.get(i);
                            if (item.has("id")) {
                                long fbId = Long.parseLong((String) item.get("id"));
                                if (fbId != myFbId) {
                                    facebookIds.add(fbId);
                                }
                            }
                        }
                    }
                }
                if (facebookIds.size() > 0) {
                    FlurryAgent.onEvent("[Viral] Scan Facebook");
                    // A first start runs the search with forUpdate false; any later scan passes
                    // true.
                    boolean forUpdate = !isFirstStart;
                    SearchInFBContactsAsyncTask pmeAsynkTask = new SearchInFBContactsAsyncTask(getDBHelper(), ScanContactsActivity.this, forUpdate);
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            showProgress(getString(R.string.scan_contacts), false);
                        }
                    });
                    pmeAsynkTask.execute(facebookIds);
                } else {
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            invite();
                        }
                    });
                }
            } catch (JSONException e) {
                Logger.error(this, "JSON Error in response");
            } catch (FacebookError e) {
                Logger.error(this, "Facebook Error: " + e.getMessage());
            }
        }

        public void onIOException(IOException e, Object state) {
        }

        public void onFileNotFoundException(FileNotFoundException e, Object state) {
        }

        public void onMalformedURLException(MalformedURLException e, Object state) {
        }

        public void onFacebookError(FacebookError e, Object state) {
        }
    }

    /**
     * A row with _id -1 is ignored. With no personal thread, a new one is created with a fresh
     * UUID and the THREAD_CREATED state, then linked to the user. With more than one,
     * UserPingsActivity lists them and the method returns; with exactly one, that thread is used.
     * A user-thread link is then made if it is missing, the bound service is sent message 67, and
     * the thread is opened.
     */
    private class ListItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            UserItem item = null;
            if (list.getAdapter() instanceof UsersAdapter) {
                UsersAdapter adapter = (UsersAdapter)list.getAdapter();
                if (adapter.getItem(position) instanceof UserItem) {
                    item = (UserItem)adapter.getItem(position);

                    if (item._id != -1) {
                        // Inside this block the local list of threads shadows the ListView field
                        // of the same name.
                        ArrayList<MessageThreadItem> list = getDBHelper().getPersonalMessageThreadListForUserWithId(item._id);
                        MessageThreadItem messageThreadItem = null;
                        if (list == null || list.size() == 0) {
                            FlurryAgent.logEvent("[Contact Info] Create a New Ping");
                            messageThreadItem = new MessageThreadItem(getDBHelper());
                            messageThreadItem.mainUserId = getDBHelper().getCurrentMainUser()._id;
                            messageThreadItem.extMessageThreadId = BaseDBObject.createUUID();
                            messageThreadItem.state = MessageThreadItem.THREAD_CREATED;
                            messageThreadItem.insertOrUpdate();
                            UserThreadRels userThreadRels = new UserThreadRels(getDBHelper());
                            userThreadRels.messageThreadId = messageThreadItem._id;
                            userThreadRels.userItemId = item._id;
                            userThreadRels.insertOrUpdate();
                        } else {
                            if (list != null && list.size() > 1) {
                                Intent intent = new Intent(ScanContactsActivity.this, UserPingsActivity.class);
                                intent.putExtra("user_id", item._id);
                                intent.putExtra("personal", true);
                                startActivity(intent);
                                return;
                            } else if (list != null) {
                                messageThreadItem = list.get(0);
                            }
                        }

                        if (item._id != -1) {
                            // An existing single thread may not be linked to this user yet, so the
                            // link is looked up and created only when absent, which keeps one link
                            // per user and thread.
                            UserThreadRels rels = getDBHelper().getUserRelsWithIDs(item._id, messageThreadItem._id);
                            if (rels == null) {
                                UserThreadRels userThreadRels = new UserThreadRels(getDBHelper());
                                userThreadRels.messageThreadId = messageThreadItem._id;
                                userThreadRels.userItemId = item._id;
                                userThreadRels.insertOrUpdate();
                            }
                            // The service is messaged only while it is bound, so an unbound
                            // activity skips this step and still opens the thread.
                            if (mBoundService != null && isBound) {
                                mBoundService.getHandler().sendEmptyMessage(67);
                            }
                            Intent intent = new Intent(ScanContactsActivity.this, MessageThreadActivity.class);
                            intent.putExtra("message_thread_id", messageThreadItem._id);
                            startActivity(intent);
                        }
                    }
                }
            }
        }
    }
}
