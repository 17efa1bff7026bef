/*
 * Downloads one audio file from the storage bucket for a user's media key in the background, saves
 * it through CacheManager and hands the cached copy to an OnLoadListener. When a Dialog is given,
 * onPreExecute hides its preview and shows a loading animation, and onPostExecute reverses that
 * once the download and caching succeed. Without a dialog the task runs headless with listen set
 * and only reports to the listener.
 */
package com.valdedex.pingme.network.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valdedex.pingme.R;
import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.network.ContentDownloader;
import com.valdedex.pingme.utils.AudioPlayerHelper;

import java.io.File;
import java.lang.ref.WeakReference;

public class AudioDownloaderTask extends AsyncTask<String, Void, Boolean>{

	protected final static int  INC_PROGRESS = 0;
	private String bucket;
	private String key;
	private long extUserId;
	private File audioFile;
	/**
	 * Held weakly so the running task does not keep a closed screen or dialog alive; every use
	 * checks get() for null first.
	 */
	private WeakReference<Context> contextRef;
	private WeakReference<Dialog> dialog;
	private AudioPlayerHelper.AudioListener listener;
	/**
	 * True only when no dialog was passed in; onPostExecute uses it to choose the headless path.
	 */
	private boolean listen;
	private OnLoadListener loadListener;
	
	public AudioDownloaderTask(String key, Dialog dialog, String bucket, Context context, 
			long extUserId, AudioPlayerHelper.AudioListener listener, OnLoadListener loadListener) {
		super();
		this.contextRef = new WeakReference<Context>(context);
		this.bucket = bucket;
		this.key = key;
		this.extUserId = extUserId;
		if (dialog != null)
			this.dialog = new WeakReference<Dialog>(dialog);
		else
			this.listen = true;
		this.listener = listener;
		this.loadListener = loadListener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (dialog!= null && dialog.get() != null){
			Dialog alertDialog = dialog.get();
			if (alertDialog != null){
				((LinearLayout)alertDialog.findViewById(R.id.preview_layout)).setVisibility(View.GONE);
				((ImageView)alertDialog.findViewById(R.id.audio_play_button)).setImageResource(R.drawable.stop_audio_icon);
				((RelativeLayout)alertDialog.findViewById(R.id.animation)).setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	protected Boolean doInBackground(String... videoPostData) {
		// Stays null when the download yields no file, so onPostExecute treats that the same as a
		// failed cache save.
		Boolean result = null;
		ContentDownloader downloadRequest = new ContentDownloader();
		Operation operation = new Operation();
		// The remote path is user id, media folder, then key; extUserId 42 and key a.mp3 give
		// 42/media/a.mp3. The varargs passed to execute are not read.
		operation.postData = extUserId + "/media/"+ key;
		operation.serviceUrl = bucket;
		operation.name = key.trim();
		audioFile = downloadRequest.downloadContentAmazon(operation, null, null);
		if (audioFile != null) {
			CacheManager cacheManager = new CacheManager();
			boolean isCachedSuccessfully = cacheManager.saveMedia(key, audioFile, false);
			result = isCachedSuccessfully;
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result != null && result){
			if (dialog!= null && dialog.get() != null){
				Dialog alertDialog = dialog.get();
				if (alertDialog != null){
					((LinearLayout)alertDialog.findViewById(R.id.preview_layout)).setVisibility(View.VISIBLE);
					((ImageView)alertDialog.findViewById(R.id.audio_play_button)).setImageResource(R.drawable.stop_audio_icon);
					((RelativeLayout)alertDialog.findViewById(R.id.animation)).setVisibility(View.GONE);
					
					// The listener gets the file read back from the cache, not the downloaded one;
					// if that cannot be found the dialog is dismissed instead.
					File audioFile = CacheManager.loadMedia(key);
			        if (audioFile != null && audioFile.exists()){
			        	if (loadListener != null)
							loadListener.onLoaded(audioFile);
					} else if (dialog!= null && dialog.get() != null){
						dialog.get().dismiss();
					}
					
				}
			} else {
				// Reached when no dialog was given or it has been collected; a collected dialog
				// leaves the reference non-null, so that case calls onFailed.
				if (dialog == null && listen) {
					File audioFile = CacheManager.loadMedia(key);
			        if (audioFile != null && audioFile.exists()){
			        	if (loadListener != null)
							loadListener.onLoaded(audioFile);
					} 
				} else if (loadListener != null)
					loadListener.onFailed();
			}
		} else {
			// A null or false result only dismisses the dialog if it is still alive.
			if (dialog!= null && dialog.get() != null){
				dialog.get().dismiss();
			}
		}
	}
	
	// Listener for downloading audio
	public interface OnLoadListener {

		void onLoaded(File audio);
		
		void onFailed();
	}
}
