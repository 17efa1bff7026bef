/*
 * Loads avatar bitmaps keyed by an external id, from the avatar cache or by downloading them in
 * the background. loadAvatar returns a cached bitmap at once; otherwise it starts at most one
 * FacebookAvatarTask per id, tracked in taskMap, and returns null. The task downloads the large
 * picture, center-crops it to a square and stores it through ImageUtil. onPostExecute then reloads
 * the bitmap from the cache, shows it only if the view's tag still equals the id, and removes the
 * task from taskMap. The view tag is how a view reused for another id is kept from receiving a
 * stale image.
 */
package com.valdedex.pingme.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ImageView;

import com.valdedex.pingme.PingMeApplication;
import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.common.MainUserItem;
import com.valdedex.pingme.network.ContentDownloader;
import com.valdedex.pingme.network.utils.CustomAsyncTask;
import com.valdedex.pingme.network.utils.Operation;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class FacebookAvatarManager {
    private static FacebookAvatarManager ourInstance = new FacebookAvatarManager();

    private String fbId;

    /**
     * One entry per id with a pending or recent download; entries are removed when a task
     * completes.
     */
    private HashMap<String, CustomAsyncTask> taskMap = new HashMap<String, CustomAsyncTask>();

    public static FacebookAvatarManager getInstance() {
        return ourInstance;
    }

    private FacebookAvatarManager() {
    }

    public void removeTask(final String key) {

        taskMap.remove(key);

    }

    /**
     * Returns the cached bitmap, or null while a download runs; in that case the image arrives
     * later through imageView. A second call for an id whose task is still running starts nothing
     * new, while a finished or cancelled task is replaced.
     */
    public Bitmap loadAvatar(ImageView imageView, String ext_id) {
        Bitmap result = null;
        result = CacheManager.loadBitmap(ext_id, CacheManager.TYPE.FACEBOOK_AVATARS);
        if (result != null) {
            if (imageView != null) {
                // The tag is overwritten only when it already holds a String, so views whose tags
                // hold other types keep them.
                if (imageView.getTag() instanceof String)
                    imageView.setTag(ext_id);
                imageView.setImageBitmap(result);
            }
        } else {
            if (taskMap.containsKey(ext_id)) {
                CustomAsyncTask task = taskMap.get(ext_id);
                if (task != null && !task.isCancelled() && task.getStatus() != CustomAsyncTask.Status.FINISHED)
                    return null;
            }
            FacebookAvatarTask getAvatarTask = new FacebookAvatarTask(imageView, ext_id);
            taskMap.put(ext_id, getAvatarTask);
            getAvatarTask.execute(ext_id);
        }

        return result;
    }

    public String getFbId() {
        // Once a non-null value has been read it is kept; while the preference is absent, each
        // call reads it again.
        if (fbId == null) {
            fbId = SharedPreferencesHelper.getInstance(PingMeApplication.getApplication().getApplicationContext())
                    .getPreferences().getString("facebook_id", null);
        }
        return fbId;
    }

    public void clearAvatar(long facebookId) {
        // The cache key is the decimal text of the numeric id.
        CacheManager.delete(Long.toString(facebookId), CacheManager.TYPE.FACEBOOK_AVATARS);
    }


    public class FacebookAvatarTask extends CustomAsyncTask<String, Void, Void> {

        private ImageView imageView;
        private String key;

        public FacebookAvatarTask(ImageView imageView, String key) {
            this.imageView = imageView;
            this.key = key;
        }


        @Override
        protected void onPreExecute() {
            // Tagging the view with this key before the download lets onPostExecute tell whether
            // the view still wants this avatar.
            super.onPreExecute();
            if (imageView != null) {
                imageView.setTag(key);
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            // Downloads only when a current main user exists; the execute() params are ignored in
            // favour of the key field.
            MainUserItem mainUser = PingMeApplication.getApplication().getDBHelper().getCurrentMainUser();
            if (mainUser != null) {
                ContentDownloader cd = new ContentDownloader();
                Operation operation = new Operation();
                operation.postData = key;
                operation.serviceUrl = "http://graph.facebook.com/" + key + "/picture?type=large";

                operation.name = key.trim();
                // When the download yields no file, nothing is stored and onPostExecute finds no
                // cached bitmap.
                File fileResult = cd.downloadContentFacebook(PingMeApplication.getApplication(), operation);

                if (fileResult != null) {
                    try {
                        storeFacebookAvatars(key, fileResult.getAbsolutePath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
            return null;
        }

        protected String storeFacebookAvatars(String name, String path) throws IOException {

            // If decoding returns null, getWidth throws, the catch below swallows it,
            // croppedBitmap stays null and the method returns null.
            Bitmap bitmapOriginal = BitmapFactory.decodeFile(path);
            Bitmap croppedBitmap = null;
            try {
                int width = bitmapOriginal.getWidth();
                int height = bitmapOriginal.getHeight();

                int newWidth = Math.min(width, height);

                croppedBitmap = Bitmap.createBitmap(newWidth, newWidth, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(croppedBitmap);

                int dx = 0;
                int dy = 0;

                // Crops the center square: for 200x150 the side is 150 and dx is 25, so drawing at
                // -25 keeps columns 25..174. RGB_565 drops any alpha channel.
                if (width > height) {
                    dx = (width - newWidth) / 2;
                } else {
                    dy = (height - newWidth) / 2;
                }
                //draw image
                canvas.drawBitmap(
                        bitmapOriginal,
                        -dx,
                        -dy,
                        new Paint());
                // The original bitmap is recycled only when cropping succeeds.
                bitmapOriginal.recycle();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            String resultPath = null;
            if (croppedBitmap != null) {
                try {
                    // The path returned here is not used by doInBackground; the stored image is
                    // read back through CacheManager instead.
                    resultPath = ImageUtil.storeFacebookBitmaps(PingMeApplication.getApplication().getApplicationContext(), name, path, croppedBitmap);
                    croppedBitmap.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return resultPath;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Skips the view if its tag has changed to another id during the download, so a reused
            // view never shows the wrong avatar.
            if (imageView != null && imageView.getTag() != null && imageView.getTag().equals(key)) {

                Bitmap bitmapAvatar = CacheManager.loadBitmap(key, CacheManager.TYPE.FACEBOOK_AVATARS);

                if (bitmapAvatar != null) {
                    imageView.setImageBitmap(bitmapAvatar);
                }
            }

            // Removing the entry lets a later loadAvatar call for this id start a new download if
            // the cache still lacks it.
            taskMap.remove(key);
        }
    }


}
