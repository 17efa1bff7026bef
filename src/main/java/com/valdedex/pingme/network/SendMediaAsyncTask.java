/*
 * Uploads cached media files to an S3 bucket, one object per item, and then marks each item
 * uploaded with a timestamp. The credentials and bucket name come from the app key store. Items
 * are handled in order, and the first failed upload, or one with no ETag, stops the loop and
 * reports failure. Items already uploaded stay marked. onPostExecute posts resultOk or resultBad
 * to the service's handler.
 */
package com.valdedex.pingme.network;

import android.os.AsyncTask;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectResult;
import com.flurry.android.FlurryAgent;
import com.valdedex.pingme.PingMeService;
import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.common.MediaItem;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.DBHelper;
import com.valdedex.pingme.utils.DateHelper;
import com.valdedex.pingme.utils.Logger;

import java.io.File;

public class SendMediaAsyncTask extends AsyncTask<MediaItem[], Integer, Boolean> {

    private DBHelper dbHelper;
    private PingMeService pingMeService;
    /**
     * Object key of the upload in progress, rebuilt for each item.
     */
    private String key;

    private int resultOk;
    private int resultBad;

    public SendMediaAsyncTask(DBHelper dbHelper, PingMeService contextRef, int resultOk, int resultBad) {
        this.dbHelper = dbHelper;
        this.pingMeService = contextRef;
        this.resultOk = resultOk;
        this.resultBad = resultBad;
    }

    @Override
    protected Boolean doInBackground(MediaItem[]... mediaItems) {
        // Only the first array is used; a null array counts as success.
        if (mediaItems[0] == null) return true;

        String accessKey = CommonUtils.getFromKeyStore("key");
        String secretKey = CommonUtils.getFromKeyStore("skey");
        String bucket = CommonUtils.getFromKeyStore("bucket");

        AmazonS3Client s3Client = null;
        try {
            for (MediaItem mediaItem : mediaItems[0]) {
                // For example, creator 7 and media "abc" give the key "7/media/abc" and the file
                // "abc" in the media cache directory.
                key = mediaItem.extCreatorId + "/media/" + mediaItem.extMediaId;
                File fileUpload = new File(CacheManager.getMediaDir() + File.separator + mediaItem.extMediaId);

                AWSCredentials credentials = new BasicAWSCredentials(accessKey,
                        secretKey);
                s3Client = new AmazonS3Client(credentials);

                PutObjectResult response = s3Client.putObject(bucket, key, fileUpload);

                // A reply without an ETag counts as a failed upload.
                if (response == null || response.getETag() == null) {
                    Logger.error(this, "Media upload error");
                    return false;
                } else {
                  // Records one analytics event per uploaded picture.
                  FlurryAgent.onEvent("[Conversation] Picture Sent");
                }

                mediaItem.uploaded = true;
                mediaItem.lastGetDate = DateHelper.getCurrentTimeStamp();
                mediaItem.insertOrUpdate();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        } finally {
            // Shuts down the client in use when the loop ends or fails.
            if (s3Client != null) {
                s3Client.shutdown();
            }
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean booleans) {
        if (!booleans) {
            pingMeService.getHandler().sendEmptyMessage(resultBad);
        } else {
            pingMeService.getHandler().sendEmptyMessage(resultOk);
        }
    }
}
