/*
 * Downloads one video off the UI thread and stores it in the media cache under its key. The source
 * is either a full URL or a storage bucket path built from the user id and key. Back on the UI
 * thread it reloads the file from the cache and posts code 101 with the absolute path, or 100 on
 * any failure. It posts these to the handler of the calling activity, but only while that context
 * is alive and is a PreviewVideoActivity or MediaItemsActivity.
 */
package com.valdedex.pingme.network.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;

import com.valdedex.pingme.MediaItemsActivity;
import com.valdedex.pingme.PreviewVideoActivity;
import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.network.ContentDownloader;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * A null result marks a failed download; otherwise the value is what saveMedia returned, and
 * onPostExecute treats null and false alike.
 */
public class VideoDownloaderTask extends AsyncTask<String, Void, Boolean> {

    protected static final int INC_PROGRESS = 0;
    private File videoFile;
    private String bucket;
    private String key;
    private long extUserId;
    /**
     * Weak so a closed activity can be collected while the download runs.
     */
    private WeakReference<Context> contextRef;

    private OnLoadListener loadListener;

    public VideoDownloaderTask(String key, String bucket,
                               Context context, long extUserId, OnLoadListener loadListener) {
        super();
        contextRef = new WeakReference<Context>(context);
        this.bucket = bucket;
        this.key = key;
        this.extUserId = extUserId;
        this.loadListener = loadListener;
    }

    @Override
    protected Boolean doInBackground(String... credentials) {
        ContentDownloader downloader = new ContentDownloader();
        Operation operation = new Operation();
        // Keys that start with http are treated as complete URLs; every other key names an object
        // inside the bucket.
        if(key != null && key.startsWith("http")) {
            operation.serviceUrl = key.trim();
            videoFile = downloader.downloadContentByUrl(operation, null, null);
            if (videoFile == null) {
                return null;
            }
        } else {
            // For extUserId 42 and key clip.mp4 this builds 42/media/clip.mp4, with the bucket
            // passed as the service URL.
            operation.postData = extUserId + "/media/" + key;
            operation.serviceUrl = bucket;
            operation.name = key.trim();
            videoFile = downloader.downloadContentAmazon(operation, null, null);
            if (videoFile == null) {
                return null;
            }
        }
        CacheManager cm = new CacheManager();
        // Saved under the key as given, without the trimming applied to the request.
        return cm.saveMedia(key, videoFile, false);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result != null && result) {
            if(key.startsWith("http")) {
                key = key.replace("http:/", "");
            }
            File videoFile = CacheManager.loadMedia(key);
            if (videoFile != null && videoFile.exists()) {
                // Any other context type, or a collected one, receives no notification.
                if(contextRef != null && contextRef.get() != null
                        && (contextRef.get() instanceof PreviewVideoActivity
                        || contextRef.get() instanceof MediaItemsActivity)) {
                    // 101: download completed, obj carries the file path
                    Message msg = Message.obtain();
                    msg.what = 101;
                    msg.obj = videoFile.getAbsolutePath();
                    if (contextRef.get() instanceof MediaItemsActivity) {
                        ((MediaItemsActivity) contextRef.get()).getHandler().sendMessage(msg);
                    } else {
                        ((PreviewVideoActivity) contextRef.get()).getHandler().sendMessage(msg);
                    }
                }
            } else {
                // The save reported success but the file is not found in the cache, so the
                // activity gets error 100.
                if(contextRef != null && contextRef.get() != null
                        && (contextRef.get() instanceof PreviewVideoActivity
                        || contextRef.get() instanceof MediaItemsActivity)) {
                    // 100: download error
                    if (contextRef.get() instanceof MediaItemsActivity) {
                        ((MediaItemsActivity) contextRef.get()).getHandler().sendEmptyMessage(100);
                    } else {
                        ((PreviewVideoActivity) contextRef.get()).getHandler().sendEmptyMessage(100);
                    }
                }
            }
        } else {
            // The download or the save failed; the same two activity types get error 100.
            if(contextRef != null && contextRef.get() != null) {
                if(contextRef != null && contextRef.get() != null
                        && (contextRef.get() instanceof PreviewVideoActivity
                        || contextRef.get() instanceof MediaItemsActivity)) {
                    if (contextRef.get() instanceof MediaItemsActivity) {
                        ((MediaItemsActivity) contextRef.get()).getHandler().sendEmptyMessage(100);
                    } else {
                        ((PreviewVideoActivity) contextRef.get()).getHandler().sendEmptyMessage(100);
                    }
                }
            }
        }
    }

    /**
     * MediaDownloader calls this with the file when the video is already cached.
     */
    public interface OnLoadListener {
        public void onLoaded(File videoFile);
    }
}
