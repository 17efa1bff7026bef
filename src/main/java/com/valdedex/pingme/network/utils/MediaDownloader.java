/*
 * Looks up a media key in the cache and uses the file straight away when it exists on disk;
 * otherwise it creates and executes a downloader task that takes over the key, bucket and user id.
 */
package com.valdedex.pingme.network.utils;

import android.app.Dialog;
import android.content.Context;

import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.utils.AudioPlayerHelper;

import java.io.File;

public class MediaDownloader {

    public void downloadAudio(String key, Dialog audioPlayerDialog,
                                 String bucket, long extUserId,
                                 AudioPlayerHelper.AudioListener listener,
                                 Context context,
                                 AudioDownloaderTask.OnLoadListener onLoadListener) {
        File audioFile = CacheManager.loadMedia(key);
        // A cached entry whose file has been deleted counts as a miss and is fetched again.
        if (audioFile != null && audioFile.exists()) {
            // On a hit the dialog and load listener are not used, and playback starts right away.
            AudioPlayerHelper.getInstance().
                    playContent(audioFile, listener);
        } else {
            AudioDownloaderTask audioDownloader = new AudioDownloaderTask(key,
                    audioPlayerDialog, bucket, context, extUserId, listener, onLoadListener);
            audioDownloader.execute();
        }
    }

    public void downloadVideo(String key, String bucket, long extUserId, Context context,
            final VideoDownloaderTask.OnLoadListener onLoadListener) {
        File audioFile = CacheManager.loadMedia(key);
        if (audioFile != null && audioFile.exists()) {
            // The listener may be null; on a hit it is called synchronously on the caller's
            // thread.
            if(onLoadListener != null) {
                onLoadListener.onLoaded(audioFile);
            }
        } else {
            VideoDownloaderTask videoDownloader =  new VideoDownloaderTask(key, bucket, context,
                    extUserId, onLoadListener);
            videoDownloader.execute();

        }
    }

}
