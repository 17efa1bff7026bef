/*
 * Base activity that gives every screen the same service, progress, message and photo handling. On
 * resume it binds to PingMeService and on pause it unbinds. Both steps are posted to the
 * main-thread handler, and the actual bind runs on a worker thread, with mConnection as the shared
 * lock. The handler sends most numbered messages on to the subclass's handleMessageActivity, and
 * it also runs a delayed contacts refresh. Photos chosen from the camera, the gallery or an image
 * search go through CropImageActivity. The avatar helpers read cached bitmaps by key and fall back
 * to ImageDownloader.
 */
package com.valdedex.pingme;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.common.AvatarItem;
import com.valdedex.pingme.common.BaseDBObject;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.common.UserItem;
import com.valdedex.pingme.network.contacts.PmeContactsAsyncTask;
import com.valdedex.pingme.network.utils.ImageDownloader;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.ImageUtil;
import com.valdedex.pingme.utils.Logger;
import com.valdedex.pingme.utils.SharedPreferencesHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/*
 * Parent class for all activities
 */
public abstract class CommonActivity extends FragmentActivity implements ServiceListener {

    /**
     * Set true on the handler thread before the bind worker starts, and set false only after
     * unbindService under the mConnection lock; both runnables check it so repeated posts do not
     * bind or unbind twice.
     */
    protected volatile boolean isBound;
    /**
     * Written only by CustomProgressDialog's onStart and onStop; its dismiss reads it to skip
     * dismissing a dialog that is not started.
     */
    private volatile boolean isAttachedProgressDialog;
    /**
     * True from showProgress until hideProgress or hideProgressInUiThread; this class only writes
     * it.
     */
    protected boolean isShowDialog;
    /**
     * When it is showing, onBackPressed dismisses it instead of leaving the activity.
     */
    protected PopupWindow popupWindow;

    /**
     * Request and dialog identifiers for subclasses; nothing in this class reads them.
     */
    protected static final int INVITE_CONTACT             = 9012;
    protected static final int CREATE_ACCOUNT_INPUT_USER_DATA         = 3;
    protected static final int INPUT_PHONE_NUMBER         = 3456;
    protected static final int CALL_TO_SUPPORT            = 7890;
    protected static final int DELETE_ALL_NEWS            = 5678;
    protected static final int CHANGE_PHOTO_DIALOG        = 1234;
    protected static final int CREATE_NEW_STATUS_DIALOG   = 2345;

    protected static final int FACEBOOK_REGISTRATION      = 1122;
    protected static final int SCAN_CONTACTS_DIALOG       = 6789;
    protected static final int SAVE_VIDEO_DIALOG          = 8901;
    protected static final int SAVE_NEW_NAME              = 4567;


    /**
     * HTTPS is set before the Flurry session opens; the session is closed in onStop, so each
     * session spans the visible period.
     */
    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.setUseHttps(true);
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * One intent serves both startService in onCreate and bindService in bindRunnable, so a
     * subclass that overrides this changes both.
     */
    protected Intent getServiceIntent() {
        return new Intent(this, PingMeService.class);
    }

    /**
     * Posting instead of binding directly keeps bind and unbind requests in call order on the
     * handler's thread; an extra post does nothing because bindRunnable checks isBound.
     */
    public void doBindService() {
        getHandler().post(bindRunnable);

    }

    /**
     * Queued behind any pending bindRunnable, so a pause right after a resume unbinds after the
     * bind request is made.
     */
    public void doUnbindService() {
        getHandler().post(unBindRunnable);

    }

    /**
     * Starts the service only for a main user in state CREATE_ACCOUNT_FINISHED whose flags are
     * complete. For example, user_data_finished true, facebook_registration true and
     * facebook_data_finished false means no start. With facebook_registration false, the Facebook
     * flag is not checked.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainUserItem mainUser = getDBHelper().getCurrentMainUser();
        if(mainUser != null){
            if(mainUser.state == MainUserItem.CREATE_ACCOUNT_FINISHED) {
                boolean userDataFinished = SharedPreferencesHelper.getInstance(this).getPreferences().getBoolean("user_data_finished",false);
                boolean isFacebookRegistered = SharedPreferencesHelper.getInstance(this).getPreferences().getBoolean("facebook_registration",false);
                boolean fbFinished =  SharedPreferencesHelper.getInstance(this).getPreferences().getBoolean("facebook_data_finished",false);
                // start service once registration data is complete
                if( !isServiceRunning( this ) && userDataFinished && (!isFacebookRegistered ||
                        ( isFacebookRegistered && fbFinished)) ) {
                    // The start is posted, so it runs on the handler's thread after onCreate
                    // returns.
                    getHandler().post(new Runnable() {
                        public void run() {
                            startService(getServiceIntent());
                        }
                    });
                }
            }
        }
        // findViewById returns null when the current layout has no R.id.animation, for example
        // before a subclass sets its content view, hence the null check.
        RelativeLayout animationLayout = (RelativeLayout) findViewById(R.id.animation);
        if(animationLayout != null) {
            animationLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The current layout must contain R.id.title_text_view; id is a string resource id, not
     * literal text.
     */
    protected void setTitleText(int id){
        TextView tv = (TextView) findViewById(R.id.title_text_view);
        tv.setText(getString(id));
    }


    @Override
    protected void onResume() {
        // Binding on each resume pairs with the unbind in onPause, so the connection is only held
        // while the activity is in the foreground.
        super.onResume();
        doBindService();
    }

    @Override
    protected void onPause() {
        // The listener is cleared before unbinding so the service stops calling update on a paused
        // activity. mBoundService can be null if the connection never completed.
        if (mBoundService != null) {
            mBoundService.setUpdateListener(null);
        }
        doUnbindService();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the background drawable's callback stops the drawable from keeping a reference
        // to the root view after destruction.
        View v = findViewById(R.id.root_layout);
        if(v!=null) {
            Drawable drawable = v.getBackground();
            if(drawable != null)
                drawable.setCallback(null);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Function show toast.
     * @param toast text .
     * @param duration of toast.
     */
    protected void showToast(String toast, int duration) {
        // Must be called on the UI thread; use showToastInUiThread from other threads.
        Toast.makeText(getApplicationContext(), toast, duration).show();
    }

    public void onTouchSwitcherListener( boolean isSwitchedOn ) {

    }

    /**
     * Function show toast in ui thread.
     * @param toast text .
     * @param duration of toast.
     */
    protected void showToastInUiThread(final String toast, final int duration) {
        // runOnUiThread runs the toast at once when already on the UI thread and posts it
        // otherwise.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), toast, duration).show();
            }
        });
    }

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. Unbinding does not trigger
     * onServiceDisconnected, so the field can still hold the service after onPause; callers
     * null-check it.
     */
    protected PingMeService mBoundService;

    /**
     * Receives every message the handler forwards, both results and notices, keyed by
     * message.what; codes not listed in the handler never reach it.
     */
    protected abstract void handleMessageActivity(Message message);


    /**
     * The application object must be a PingMeApplication, otherwise the cast throws.
     */
    public DBHelper getDBHelper() {
        PingMeApplication app = (PingMeApplication) getApplication();
        return app.getDBHelper();
    }

    /**
     * The handler is created while the activity is constructed on the main thread, so everything
     * posted to it runs on the UI thread.
     */
    public Handler getHandler() {
        return handler;
    }


    /**
     * Shows the R.id.animation overlay instead of a dialog and sets isShowDialog; it must run on
     * the UI thread.
     */
    protected void showProgress(final String message, final boolean isCancelable){
        RelativeLayout animationLayout = (RelativeLayout) findViewById(R.id.animation);
        if(animationLayout != null) {
            animationLayout.setVisibility(View.VISIBLE);
        }
        isShowDialog = true;
    }

    /**
     * Same UI-thread rule as showProgress; worker threads should call hideProgressInUiThread,
     * which posts these same steps.
     */
    protected void hideProgress() {
        isShowDialog = false;
        RelativeLayout animationLayout = (RelativeLayout) findViewById(R.id.animation);
        if(animationLayout != null) {
            animationLayout.setVisibility(View.GONE);
        }
    }

    protected void hideProgressInUiThread() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                isShowDialog = false;
                RelativeLayout animationLayout = (RelativeLayout) findViewById(R.id.animation);
                if(animationLayout != null) {
                    animationLayout.setVisibility(View.GONE);
                }
            }
        });

    }

    public void onOperationCompleted() {
    }

    /**
     * Codes 24 and 25 hide progress and then forward. Code 58 schedules 59 after 10 seconds, and
     * 59 runs the contacts task. All other listed codes are only forwarded, and any unlisted code
     * is dropped. Each 58 queues its own 59, so two 58s in a row run the task twice.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            switch (message.what) {

                case 1:
                    handleMessageActivity(message);
                    break;
                case 2:
                    handleMessageActivity(message);
                    break;
                case 3:
                    handleMessageActivity(message);
                    break;
                case 19:
                    handleMessageActivity(message);
                    break;
                case 20:
                    handleMessageActivity(message);
                    break;
                case 21:
                    handleMessageActivity(message);
                    break;
                case 22:
                    handleMessageActivity(message);
                    break;
                case 23:
                    handleMessageActivity(message);
                    break;
                case 24:
                    // Progress is hidden before forwarding, so the subclass sees it hidden and may
                    // show it again.
                    hideProgress();
                    handleMessageActivity(message);
                    break;
                case 25:
                    hideProgress();
                    handleMessageActivity(message);
                    break;
                case 26:
                    handleMessageActivity(message);
                    break;
                case 27:
                    handleMessageActivity(message);
                    break;
                case 43:
                    handleMessageActivity(message);
                    break;
                case 44:
                    handleMessageActivity(message);
                    break;
                case 51:
                    handleMessageActivity(message);
                    break;
                case 52:
                    handleMessageActivity(message);
                    break;
                case 53:
                    handleMessageActivity(message);
                    break;
                case 54:
                    handleMessageActivity(message);
                    break;
                case 55:
                    handleMessageActivity(message);
                    break;
                case 56:
                    handleMessageActivity(message);
                    break;
                case 57:
                    handleMessageActivity(message);
                    break;
                case 58: {
                   // schedule a contacts update in 10 seconds
                   sendEmptyMessageDelayed(59, 10 * 1000);
                }
                break;

                case 59 : {
                    // Built with this activity and its DBHelper, then started with an empty
                    // parameter array; its work runs on the task's own thread.
                    PmeContactsAsyncTask pmeAsynkTask= new PmeContactsAsyncTask(CommonActivity.this,getDBHelper());
                    pmeAsynkTask.execute(new Boolean[]{});
                }
                break;

                case 60:
                    handleMessageActivity(message);
                    break;
                case 61:
                    handleMessageActivity(message);
                    break;
                case 70:
                    handleMessageActivity(message);
                    break;
                case 77:
                    handleMessageActivity(message);
                    break;
                case 78:
                    handleMessageActivity(message);
                    break;
                case 82:
                    handleMessageActivity(message);
                    break;
                case 83:
                    handleMessageActivity(message);
                    break;
                case 84:
                    handleMessageActivity(message);
                    break;
                case 85:
                    handleMessageActivity(message);
                    break;
                case 87:
                    handleMessageActivity(message);
                    break;
                case 88:
                    handleMessageActivity(message);
                    break;
                case 89:
                    handleMessageActivity(message);
                    break;
                case 90:
                    handleMessageActivity(message);
                    break;
                case 91:
                    handleMessageActivity(message);
                    break;
                case 92:
                    handleMessageActivity(message);
                    break;
                case 98:
                    handleMessageActivity(message);
                    break;
                case 100:
                    handleMessageActivity(message);
                    break;
                case 101:
                    handleMessageActivity(message);
                    break;
                case 102:
                    handleMessageActivity(message);
                    break;
                case 103:
                    handleMessageActivity(message);
                    break;
                case 105:
                    handleMessageActivity(message);
                    break;
                case 106:
                    handleMessageActivity(message);
                    break;
                case 107:
                    handleMessageActivity(message);
                    break;
                case 108:
                    handleMessageActivity(message);
                    break;
                case 109:
                    handleMessageActivity(message);
                    break;
                case 110:
                    handleMessageActivity(message);
                    break;

            }
        }
    };


    /**
     * Mirrors whether the dialog is started into isAttachedProgressDialog, so that dismiss is
     * ignored unless the dialog is between onStart and onStop.
     */
    private class CustomProgressDialog extends ProgressDialog {
        public CustomProgressDialog(Context context) {
            super(context);
        }

        public CustomProgressDialog(Context context, int cnt) {
            super(context, cnt);
        }

        @Override
        public void onStart() {
            isAttachedProgressDialog = true;
            super.onStart();
        }

        @Override
        protected void onStop() {
            isAttachedProgressDialog = false;
            super.onStop();
        }

        @Override
        public void dismiss() {
            if (isAttachedProgressDialog) {
                super.dismiss();
            }
        }
    }

    /**
     * Handles results of the photo source picker, gallery, camera and image search,
     * passing picked images on to cropping
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A CROP_IMAGE result without "cropped" means the crop screen asks for another source.
        // Type 1 (also the default when absent) opens the camera, 2 opens the gallery, and any
        // other value opens image search. For example, cropped false with type 3 calls
        // googleImage(data).
        if(requestCode == ActivityRequests.CROP_IMAGE) {
            if (resultCode == RESULT_OK) {
                Boolean cropped = data.getBooleanExtra("cropped", false);
                if (!cropped) {
                    Integer extraType = data.getIntExtra("type", 1);
                    if (extraType == 1) {
                        takePhoto();
                    } else if (extraType == 2) {
                        choosePhoto();
                    } else {
                        googleImage(data);
                    }
                } else {
                    // After a successful crop, the Facebook avatar is switched off in both
                    // preferences and the main user row. The row is saved and the DB helper is
                    // told the user changed before the analytics event is sent.
                    SharedPreferencesHelper.getInstance(this).putPreference("fb_avatar", false);
                    MainUserItem mainUserItem = getDBHelper().getCurrentMainUser();
                    mainUserItem.useFbAvatar = false;
                    mainUserItem.insertOrUpdate();
                    getDBHelper().setMainUserItemChanged();
                    FlurryAgent.onEvent("[Profile] Profile Photo Changed");
                }
            }
        } else if(requestCode == ActivityRequests.CHOOSE_PHOTO) {
            if(resultCode == RESULT_OK) {
                // The picker result travels as the "data" extra, and "type" tells the crop screen
                // its source; the crop result returns here as CROP_IMAGE.
                Intent intentOut = new Intent(this, CropImageActivity.class);
                intentOut.putExtra("data",data);
                intentOut.putExtra("type","choose");
                startActivityForResult(intentOut, ActivityRequests.CROP_IMAGE);
            }
        } else if(requestCode == ActivityRequests.TAKE_PHOTO) {
            if(resultCode == RESULT_OK) {
                Intent intentOut = new Intent(this, CropImageActivity.class);
                intentOut.putExtra("data",data);
                intentOut.putExtra("type","take");
                startActivityForResult(intentOut, ActivityRequests.CROP_IMAGE);
            }
        } else if(requestCode == ActivityRequests.GOOGLE_IMAGE_REQUEST) {
            if(resultCode == RESULT_OK) {
                Intent intentOut = new Intent(this, CropImageActivity.class);
                intentOut.putExtra("data",data);
                intentOut.putExtra("type","google");
                startActivityForResult(intentOut, ActivityRequests.CROP_IMAGE);
            }
        }

        // Called for every request code, so FragmentActivity can still route results to its
        // fragments.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Set avatar for Main User
     */
    protected void setAvatar() {
        // Shows the main user's avatar under cache key extAvatarId + "_2x", for example "abc"
        // becomes "abc_2x". Without an avatar item or avatar id, or without R.id.photo_image_view,
        // nothing changes. On a cache miss the image is downloaded into the view with the flag
        // true.
        String bucketId = null;
        AvatarItem ai = getDBHelper().getAvatarItemForMainUser();
        if (ai != null) {
            bucketId = ai.extAvatarId;
        }
        long userId = getDBHelper().getCurrentMainUser().extUserId;
        ImageView imageView = (ImageView)findViewById(R.id.photo_image_view);
        if (null != bucketId) {
            Bitmap bmp = CacheManager.loadBitmap(bucketId + "_2x", CacheManager.TYPE.AVATARS);
            if (null != bmp && null != imageView) {
                imageView.setImageBitmap(bmp);
            } else if (null != imageView){
                ImageDownloader downloader = new ImageDownloader();
                downloader.download(bucketId + "_2x", imageView, ai.extBucketId, String.valueOf(userId), ai, this,true);
            }
        }
    }

    /**
     * Set avatar for User
     */
    protected void setAvatar(ImageView imageView , AvatarItem avatarItem) {
        // The owner id comes from the avatar's userItemId. When that is -1 or the row is missing,
        // the main user's extUserId is used. imageView must be non-null whenever the avatar has an
        // id.
        String bucketId = null;
        long userItemId = -1L;
        if (avatarItem != null) {
            bucketId = avatarItem.extAvatarId;
            userItemId = avatarItem.userItemId;
        }
        UserItem ui = null;
        if (userItemId != -1) {
            ui = getDBHelper().getUserItemWithId(userItemId);
        }
        long userId = -1;
        if (null != ui) {
            userId = ui.extUserId;
        } else {
            userId = getDBHelper().getCurrentMainUser().extUserId;
        }

        if (null != bucketId) {
            Bitmap bmp = CacheManager.loadBitmap(bucketId + "_2x", CacheManager.TYPE.AVATARS);
            if (null != bmp) {
                imageView.setImageBitmap(bmp);
            } else {
                ImageDownloader downloader = new ImageDownloader();
                downloader.download(bucketId + "_2x", imageView, avatarItem.extBucketId, String.valueOf(userId), avatarItem, this,true);
            }
        }
    }

    /**
     * Set full size avatar for User
     */
    protected void setAvatarOriginal(ImageView imageView , AvatarItem avatarItem) {
        // Tries the "_full" key first. On a miss, it shows the cached "_2x" preview if there is
        // one and downloads "_full" with the flag false, so the preview stays until the download
        // replaces it.
        String bucketId = null;
        long userItemId = -1L;
        if (avatarItem != null) {
            bucketId = avatarItem.extAvatarId;
            userItemId = avatarItem.userItemId;
        }

        UserItem ui = null;
        if (userItemId != -1) {
            ui = getDBHelper().getUserItemWithId(userItemId);
        }
        long userId = -1;
        if (null != ui) {
            userId = ui.extUserId;
        } else {
            userId = getDBHelper().getCurrentMainUser().extUserId;
        }

        if (null != bucketId) {
            Bitmap bmp = CacheManager.loadBitmap(bucketId + "_full", CacheManager.TYPE.AVATARS);
            if (null != bmp) {
                imageView.setImageBitmap(bmp);
            } else {

                Bitmap previewAvatar = CacheManager.loadBitmap(bucketId + "_2x", CacheManager.TYPE.AVATARS);
                if(previewAvatar != null) {
                    imageView.setImageBitmap(previewAvatar);
                }

                ImageDownloader downloader = new ImageDownloader();
                downloader.download(bucketId + "_full", imageView, avatarItem.extBucketId, String.valueOf(userId), avatarItem, this,false);
            }
        }
    }



    /**
     * Opens a picker for choosing an image
     */
    protected void choosePhoto() {
        // ACTION_GET_CONTENT with CATEGORY_OPENABLE limits the picker to image sources that can be
        // opened as streams. Failures are reported to Flurry, not thrown, and the result arrives
        // as CHOOSE_PHOTO.
        @SuppressWarnings("SpellCheckingInspection") final Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        try {
            startActivityForResult(intent, ActivityRequests.CHOOSE_PHOTO);
        } catch (ActivityNotFoundException e) {
            FlurryAgent.onError("[Photo] Choose photo", "Activity not found", "CommonActivity");
            e.printStackTrace();
        } catch (Exception ex) {
            FlurryAgent.onError("[Photo] Choose photo exception", "" + ex.getMessage(), "CommonActivity");
        }
    }

    /**
     * Opens the camera for taking a photo
     */
    protected void takePhoto() {
        // No EXTRA_OUTPUT is given, so the camera returns a thumbnail bitmap in the "data" extra,
        // which takePhotoOkToFile reads.
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            startActivityForResult(intent, ActivityRequests.TAKE_PHOTO);
        } catch (ActivityNotFoundException e) {
            FlurryAgent.onError("[Photo] Take photo", "Activity not found", "CommonActivity");
            e.printStackTrace();
        }  catch (Exception ex) {
            FlurryAgent.onError("[Photo] Take photo exception", "" + ex.getMessage(), "CommonActivity");
        }
    }

    /**
     * Opens the image search screen
     */
    protected void googleImage(Intent data) {
        // Passes on "search_word" from the previous result when present; a null intent or a
        // missing word opens the search with no word.
        String searchWord = null;
        Bundle bundle = null;
        if (null != data) {
            bundle = data.getExtras();
        }
        if (null != bundle) {
            searchWord = bundle.getString("search_word");
        }
        Intent intent = new Intent(this, GoogleSearchImageActivity.class);
        if (null != searchWord) {
            intent.putExtra("search_word", searchWord);
        }
        try {
            startActivityForResult(intent, ActivityRequests.GOOGLE_IMAGE_REQUEST);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Store camera photo to a temp file
     */
    protected String takePhotoOkToFile(Intent data){
        // Writes the camera thumbnail as a JPEG at quality 80 to the temp dir under a new UUID
        // plus "_normal". It returns that path, or null when there is no bitmap or any step
        // throws. The bitmap is recycled after writing.
        Bitmap bmp = null;
        String resultFileName = null;
        try {
            bmp = (Bitmap) data.getExtras().get("data");
            if(bmp != null) {
                String fileName = BaseDBObject.createUUID() + "_normal";
                resultFileName = CacheManager.getTempDir() + File.separator + fileName;

                File newTempFile = new File(resultFileName);
                if(!newTempFile.exists()) {
                    newTempFile.createNewFile();
                }
                FileOutputStream fos = new FileOutputStream(newTempFile);
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                fos.close();
                bmp.recycle();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            resultFileName = null;
        }
        return resultFileName;
    }

    /**
     * Creates new avatar item and detaches the old ones
     */
    protected void createNewAvatar(String newFileName,long messageThreadID) {
        // A negative messageThreadID replaces the main user's avatars; any other value replaces
        // that thread's avatars. Only -1 sets userItemId to -1, and every other value, including
        // other negatives, is stored as messageThreadId. The new item is marked loaded but not
        // uploaded.
        MainUserItem mainUser = getDBHelper().getCurrentMainUser();
        AvatarItem[] oldAvatarItems = null;
        if(messageThreadID < 0){
            oldAvatarItems = getDBHelper().getAllAvatarItemsForMainUser();
        }else{
            oldAvatarItems = getDBHelper().getAllAvatarItemsForMessageThreadId(messageThreadID);
        }
        AvatarItem newAvatarItem = new AvatarItem(getDBHelper());
        newAvatarItem.mainUserId = mainUser._id;
        newAvatarItem.isLoaded = true;
        newAvatarItem.isUploaded = false;
        newAvatarItem.extBucketId = CommonUtils.getFromKeyStore("bucket");
        newAvatarItem.extAvatarId = newFileName;
        if(messageThreadID == -1L){
            newAvatarItem.userItemId = -1L;
        }else{
            newAvatarItem.messageThreadId = messageThreadID;
        }
        newAvatarItem.insertOrUpdate();
        // Old items are detached by setting mainUserId to 0 only after the new item is saved, so
        // the user always has a row for the new avatar.
        if (null != oldAvatarItems) {
            for (AvatarItem oldAvatarItem:oldAvatarItems) {
                oldAvatarItem.mainUserId = 0;
                oldAvatarItem.insertOrUpdate();
            }
        }
    }

    /**
     * Resolves the file path of a chosen image
     */
    protected String choosePhotoOkCopyToFile(Intent data) {
        // Returns the file path from MediaStore's DATA column for the picked URI, not a copy. A
        // null cursor, a null column or a query that throws (for example moveToFirst on an empty
        // cursor followed by getString) falls back to the URI's own path.
        String fileName = null;
        Uri selectedImageUri = data.getData();
        try {
            final String [] filePathColumn = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
            if (null != cursor) {
                try {
                    cursor.moveToFirst();
                    fileName = cursor.getString(0);
                } finally {
                    cursor.close();
                }
            }
            if (null == fileName) {
                fileName = selectedImageUri.getPath();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            if (null == fileName) {
                fileName = selectedImageUri.getPath();
            }
        }
        return fileName;
    }

    /**
     * Stores avatar bitmaps for the given image file
     */
    protected String storeAvatars(String fileName) throws IOException {
        // Decodes the file and passes both its path and bitmap to ImageUtil.storeBitmaps. It
        // returns that result, or null when storing throws. A file that cannot be decoded passes a
        // null bitmap on.
        Bitmap bitmapOriginal = BitmapFactory.decodeFile(fileName);
        String resultFileName = null;
        try {
            resultFileName = ImageUtil.storeBitmaps(this, fileName, bitmapOriginal);
        }catch (Exception ex) {
            FlurryAgent.onError("[Photo] Store avatars exception", "" + ex.getMessage(), "CommonActivity");
            ex.printStackTrace();
        }
        return resultFileName;
    }


    @Override
    public void onBackPressed() {
        // A showing popup takes the back press first; only when none is showing does the default
        // back handling run.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Also serves as the lock that orders the bind worker and unBindRunnable. Its callbacks run on
     * the main thread even though bindService is called from a worker.
     */
    protected ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder iservice) {
            // The service is kept and this activity registered as its listener before the
            // notification is hidden, so updates reach the foreground screen.
            mBoundService = ((PingMeService.LocalBinder)iservice).getService();
            mBoundService.setUpdateListener(CommonActivity.this);
            mBoundService.hideNotification();
            Logger.info(this, "[PM] PingMeService connected");
        }

        public void onServiceDisconnected(ComponentName className) {
            // Called when the service's process stops unexpectedly, not on unbindService.
            mBoundService.setUpdateListener(null);
            mBoundService = null;
            Logger.info(this, "[PM] PingMeService disconnected");
        }
    };


    /**
     * isBound is volatile because it is set on the handler thread but read on the worker thread;
     * binding and unbinding are serialised on mConnection.
     */
    protected Runnable bindRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag is set before the worker starts, so a second post in the meantime does not
            // start another worker.
            if (!isBound) {
                isBound = true;
                new Thread() {
                    @Override
                    public void run() {
                        synchronized (mConnection) {
                            // Re-checked under the lock: if unBindRunnable ran first and reset
                            // isBound, the worker skips binding. For example, resume and then an
                            // immediate pause leave no binding.
                            if (isBound) {
                                Logger.info(this, "[PM] Bind Service");
                                bindService(getServiceIntent(), mConnection, Context.BIND_AUTO_CREATE);
                            }
                        }
                    }
                }.start();
            }
        }
    };

    protected Runnable unBindRunnable = new Runnable() {
        @Override
        public void run() {
            if (isBound) {
                Logger.info(this, "[PM] Unbind Service");
                synchronized (mConnection) {
                    try {
                        // unbindService throws when nothing is bound yet, for example before the
                        // worker has bound; the exception is logged and isBound is still reset.
                        unbindService(mConnection);
                    }catch(Exception ex){
                        Logger.info(this,"[PM] Unbind not available conection");
                    }
                    isBound = false;
                }
            }
        }
    };

    /**
     * ServiceListener callback from the bound service; does nothing by default.
     */
    @Override
    public void update() {

    }

    /** Check service is running or not
     * @return boolean that define of service running state
     */
    public static boolean isServiceRunning(Context context) {
        // Scans every running service and matches the short class name ".PingMeService", which has
        // a leading dot only when the class sits directly in the application package.
        final ActivityManager manager =(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services =manager.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo service : services) {
            if (".PingMeService".equals(service.service.getShortClassName())) {
                return true;
            }
        }
        return false;
    }

    public void onTouchSwitcherListenerDisabled( boolean isSwitchedOn ) {

    }
}
