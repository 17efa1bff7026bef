/*
 * Loads images into ImageViews from the local cache, from the storage bucket or from plain URLs,
 * starting a BitmapDownloaderTask on each cache miss. Each entry point checks CacheManager, calls
 * cancelPotentialDownload, sets a placeholder drawable that weakly references the new task, and
 * executes the task with a string list whose fourth entry picks the mode. On completion the task
 * applies the bitmap only if the view's placeholder still points to it, then reports to the shared
 * FinishListener. downloadUri stands apart and decodes a contact photo synchronously.
 */
package com.valdedex.pingme.network.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.ImageView;

import com.valdedex.pingme.PingMeApplication;
import com.valdedex.pingme.R;
import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.common.AvatarItem;
import com.valdedex.pingme.network.ContentDownloader;
import com.valdedex.pingme.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class ImageDownloader {
	
	/**
	 * Placeholder edge in density-independent units, multiplied by PingMeApplication.density;
	 * setSize changes it for later calls.
	 */
	private int size = 50;
	/**
	 * Read by each BitmapDownloaderTask of this instance when it finishes, so the listener set
	 * last is the one called.
	 */
	private FinishListener finishListener;
	
	/**
	 * Avatars (avatarItem non-null) and other media use separate cache types, both for the lookup
	 * here and when the task saves its result.
	 */
	public void download(String key, ImageView imageView, String bucket, String paramId, AvatarItem avatarItem, Context context, boolean setDefault) {
		Bitmap bitmap;
		if (avatarItem != null)
			bitmap = CacheManager.loadBitmap(key, CacheManager.TYPE.AVATARS);
		else
			bitmap = CacheManager.loadBitmap(key, CacheManager.TYPE.MEDIA);
		if (bitmap != null) {
			if (imageView != null){
				imageView.setImageBitmap(bitmap);
				if (avatarItem == null){  // if it's not avatar set imageView height
					if (bitmap.getWidth() > 0 && bitmap.getHeight() > 0){
						float ratio = (float)bitmap.getHeight() / (float)bitmap.getWidth();
						// Wide images get 200dp times height/width, while tall or square ones are
						// held at 200dp; at density 2 a 400x200 bitmap gives 200 and a 200x400 one
						// gives 400.
						if (ratio < 1)
							imageView.setMinimumHeight((int) (200*PingMeApplication.density*ratio));
						else 
							imageView.setMinimumHeight((int) (200*PingMeApplication.density));
					}
				}
			}
		} else {
			try {
				// False means this view already has a task for the same key, so no new request
				// starts.
				if (cancelPotentialDownload(key, imageView)) {
					
					if (avatarItem != null) {
						BitmapDownloaderTask task = new BitmapDownloaderTask(imageView);
						DownloadedBitmapDrawable downloadedTemp = null;
						// With setDefault the stock avatar fills a size-by-size dp square while
						// loading; otherwise the view's current picture is wrapped, which needs
						// its drawable to be a BitmapDrawable or the cast throws into the catch
						// below.
						if (setDefault) {						
							BitmapDrawable drawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.avatar);
							downloadedTemp = new DownloadedBitmapDrawable(task, drawable.getBitmap());
							final int sz = (int) (size * PingMeApplication.density);
							downloadedTemp.setBounds(new Rect(0, 0, sz, sz));
							if (imageView != null){
								imageView.setMinimumWidth(sz);
								imageView.setMinimumHeight(sz);
							}
						} else {
							if (imageView != null){
								downloadedTemp = new DownloadedBitmapDrawable(task, ((BitmapDrawable) imageView.getDrawable()).getBitmap());
							}
						}
						if (imageView!=null){
							imageView.setImageDrawable(downloadedTemp);
						}
						
						// A positive userItemId, or neither id, gives the user avatar path; a
						// positive messageThreadId alone adds a fifth argument that switches the
						// task to the thread avatar path.
						if (avatarItem.userItemId > 0)
							task.execute(key, bucket, paramId, "avatar");
						else if (avatarItem.messageThreadId > 0)
							task.execute(key, bucket, paramId, "avatar", "thread");
						else 
							task.execute(key, bucket, paramId, "avatar");
								
					} else {
						if (imageView != null){
							imageView.setMinimumWidth(200);
							imageView.setMinimumHeight(200);
						}
						BitmapDownloaderTask task = new BitmapDownloaderTask(imageView);
						DownloadedDrawable downloadedTemp = new DownloadedDrawable(task);
						downloadedTemp.setBounds(new Rect(0, 0, 200, 200));
						
						if (imageView!=null){
							imageView.setImageDrawable(downloadedTemp);
						}
						
						// An empty mode falls to the task's media branch, which fetches
						// paramId/media/key and saves to the media cache.
						task.execute(key, bucket, paramId, "");
					}
				}
				} catch (Exception ex) {
				// Any failure during setup is only logged, and no download is started.
				Logger.error(this, ""+ ex.getMessage());
			}
		
		}
	}
	
	/**
	 * Loads an image from a full URL under the avatar cache type. A false needCache stops the task
	 * from saving it, and a true tempCache overrides that to keep it through putTempBitmapForKey
	 * instead; needCache true with tempCache false sends a null fifth argument, so the bitmap is
	 * saved.
	 */
	public void directDownload(String url, ImageView imageView, Context context, boolean needCache, boolean tempCache){
		Bitmap bitmap = CacheManager.loadBitmap(url, CacheManager.TYPE.AVATARS);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else{
			try {
				if (cancelPotentialDownload(url, imageView)) {
					if (imageView != null){
						// The placeholder is a size-dp square; with the default 50 at density 2
						// that is 100 pixels.
						imageView.setMinimumWidth((int)(size*PingMeApplication.density));
						imageView.setMinimumHeight((int)(size*PingMeApplication.density));
					}
					BitmapDownloaderTask task = new BitmapDownloaderTask(imageView);
					BitmapDrawable drawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.avatar);
					DownloadedBitmapDrawable downloadedTemp = new DownloadedBitmapDrawable(task, drawable.getBitmap());
					downloadedTemp.setBounds(new Rect(0, 0, (int)(size*PingMeApplication.density), (int)(size*PingMeApplication.density)));
					if (imageView!=null)
						imageView.setImageDrawable(downloadedTemp);
					String cache = null;
					if (!needCache)
						cache = "needCache";
					if (tempCache)
						cache = "temp";
					task.execute(url, null, null, "news", cache);
				} else {
					if (imageView != null){
						imageView.setMinimumWidth(200);
						imageView.setMinimumHeight(200);
					}
					BitmapDownloaderTask task = new BitmapDownloaderTask(imageView);
					DownloadedDrawable downloadedTemp = new DownloadedDrawable(task);
					downloadedTemp.setBounds(new Rect(0, 0, 200, 200));
					if (imageView!=null)
						imageView.setImageDrawable(downloadedTemp);
					task.execute(url, null, null, "news");
				}
			} catch (Exception ex) {
				Logger.error(this, ""+ ex.getMessage());
			}
		}
	}
	
	public void downloadForVideoPreview(String url, ImageView imageView, Context context, boolean needCache, float ratioValue, Bitmap notConvertedPreview){
		Bitmap bitmap = CacheManager.loadBitmap(url, CacheManager.TYPE.MEDIA);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			int sizeX = 0, sizeY = 0;
			// The 200dp edge goes to the longer side: ratioValue 1.5 at density 2 gives 400 by
			// 266, and ratioValue 0.5 gives 200 by 400.
			if (ratioValue > 1){
				sizeX = (int) (200*PingMeApplication.density);
				sizeY = (int) ((float)sizeX / ratioValue) ;
			} else {
				sizeY = (int) (200*PingMeApplication.density);
				sizeX = (int) ((float)sizeY * ratioValue) ;
			}
			
			try {
				
				if (cancelPotentialDownload(url, imageView)) {
					if (imageView != null){
						imageView.setMinimumWidth(sizeX);
						imageView.setMinimumHeight(sizeY);
					}
					BitmapDownloaderTask task = new BitmapDownloaderTask(imageView);
					BitmapDrawable drawable;
					// Without a preview the placeholder bitmap is null, leaving an empty drawable
					// with the computed bounds.
					if (notConvertedPreview == null)
						drawable = new BitmapDrawable(PingMeApplication.getApplication().getResources());
					else
						drawable = new BitmapDrawable(PingMeApplication.getApplication().getResources(), notConvertedPreview);
					DownloadedBitmapDrawable downloadedTemp = new DownloadedBitmapDrawable(task, drawable.getBitmap());
					downloadedTemp.setBounds(new Rect(0, 0, sizeX, sizeY));
					if (imageView!=null)
						imageView.setImageDrawable(downloadedTemp);
					String cache = null;
					if (!needCache)
						cache = "needCache";
					// The task's video branch does not read the fifth argument and always saves to
					// the media cache.
					task.execute(url, null, null, "video", cache);
				} else {
					if (imageView != null){
						imageView.setMinimumWidth(sizeX);
						imageView.setMinimumHeight(sizeY);
					}
					BitmapDownloaderTask task = new BitmapDownloaderTask(imageView);
					DownloadedDrawable downloadedTemp = new DownloadedDrawable(task);
					downloadedTemp.setBounds(new Rect(0, 0, sizeX, sizeY));
					if (imageView!=null)
						imageView.setImageDrawable(downloadedTemp);
					task.execute(url, null, null, "video");
				}
			} catch (Exception ex) {
				Logger.error(this, ""+ ex.getMessage());
			}
			
		}
	}
	
	/**
	 * Runs one fetch with params key or URL, bucket, paramId, mode and an optional flag. The news
	 * and video modes fetch params[0] over HTTP; other modes fetch from the bucket through
	 * ContentDownloader.
	 */
	public class BitmapDownloaderTask extends CustomAsyncTask<String, Void, Bitmap> {
		
        /**
         * Set only in the news and video branches, so cancelPotentialDownload sees bucket tasks,
         * whose url stays null, as different and cancels them.
         */
        private String url;
        private final WeakReference<ImageView> imageViewReference;
       
        public BitmapDownloaderTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);

        }

        @Override
		protected Bitmap doInBackground(String... params) {
        	Bitmap bitmap = null;
        	
        	if (params[3].equals("news")){
        		boolean needCache = true, tempCache = false;
	        	// Any non-null fifth argument turns off the avatar-cache save; the value temp also
	        	// stores the bitmap with putTempBitmapForKey.
	        	if (params.length > 4 && params[4] != null){
					needCache = false;
					if (params[4].equals("temp"))
						tempCache = true;
				}
				url = params[0];
				if (url != null)
					try {
						bitmap = fetchBitmap(url);
						if (bitmap!=null){
							if (needCache)
								new CacheManager().saveBitmap(url, bitmap, CacheManager.TYPE.AVATARS);
							if (tempCache){
								CacheManager.putTempBitmapForKey(url, bitmap);
							}
						}
						return bitmap;
					} catch (Exception e) {
						return null;
					}
			} else if (params[3].equals("video")){
				url = params[0];
				if (url != null)
					try {
						bitmap = fetchBitmap(url);
						if (bitmap!=null){
							new CacheManager().saveBitmap(url, bitmap, CacheManager.TYPE.MEDIA);
						}
						return bitmap;
					} catch (Exception e) {
						return null;
					}
		
        	} else {
        		final boolean isAvatar = params[3].equals("avatar");
        		boolean forThreadInfo = false;
        		// For avatars, a non-null fifth argument selects the thread path pings/paramId/key
        		// instead of paramId/avatar/key.
        		if (isAvatar && params.length > 4 && params[4] != null){
        			forThreadInfo = true;
        		}
        		final String key = params[0];
        		
        		// The cache is checked again on the worker thread, so a key saved after the
        		// caller's own check is not fetched twice.
        		if (isAvatar)
        			bitmap = CacheManager.loadBitmap(key, CacheManager.TYPE.AVATARS);
        		else 
        			bitmap = CacheManager.loadBitmap(key, CacheManager.TYPE.MEDIA);
        		
        		if (bitmap == null){
        			ContentDownloader downloadRequest = new ContentDownloader();
        	        Operation operation = new Operation();
        	        String str = "";
        	        if (params[2]!=null)
        	        	str = params[2].trim();
        	        if (isAvatar) {
        	        	if (forThreadInfo)
        	        		operation.postData = "pings/"+ str +"/"+ params[0].trim();
        	        	else
        	        		operation.postData = str +"/avatar/"+ params[0].trim();
        	        } else
        	        	operation.postData = str +"/media/"+ params[0].trim();
        	        // params[1], the bucket, must be non-null on this path, since trim() is called
        	        // on it.
        	        operation.serviceUrl = params[1].trim();
        	        operation.name = key.trim();
        	        final File bitmapFile = downloadRequest.downloadContentAmazon(operation, null, null);
        	        if (bitmapFile == null){
        	        	return null;
        	        }
        	        try{
        	        	bitmap = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
        	        	if (bitmap == null){
        	        		Logger.error(this, "Cant decode bitmap file");
        	        		// An undecodable file is deleted so it is not left on disk.
        	        		bitmapFile.delete();
        	        		return null;
        	        	}
        	        	
        	        	final Bitmap bmp = bitmap;
        	        	
        		        // Saving runs on its own thread, so the decoded bitmap returns without
        		        // waiting; the downloaded file is deleted once the save finishes.
        		        new Thread(){
        		        	@Override
        		        	public void run() {
        		        		if (isAvatar) {
        				        	new CacheManager().saveBitmap(key, bmp, CacheManager.TYPE.AVATARS);
        				        	bitmapFile.delete();
        				        } else {
        				        	new CacheManager().saveBitmap(key, bmp, CacheManager.TYPE.MEDIA);
        				        	bitmapFile.delete();
        				        }
        		        	}
        		        }.start();
        		        
        	        	
        	        }catch(Throwable e) {
        	        	bitmap = null;
        	        	bitmapFile.delete();
        	        	e.printStackTrace();
        	        	}
        		}
        	}
        	return bitmap;
        }
        
		/**
		 * Uses the application's shared HttpClient. Any error is logged and null returned, and the
		 * stream and entity are released in finally.
		 */
		private Bitmap fetchBitmap(String url) 
	            throws MalformedURLException, IOException {
			
			HttpClient httpClient = PingMeApplication.getApplication().getHttpClient();
			HttpGet request = new HttpGet(url);
			Bitmap bitmap = null;
	        InputStream is = null;
	        HttpResponse response = null;
	        try {
	            response = httpClient.execute(request);          
	            is = response.getEntity().getContent();
				bitmap  = BitmapFactory.decodeStream(is);
	        } catch (Throwable ex) {
	            Logger.error(this, ""+ ex.getMessage());
	            return bitmap;
	        } finally {
	            if (is != null)
	            	is.close();
	            if (response != null)
	            	response.getEntity().consumeContent();
	        }
	        
	        return bitmap;
	    }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
            	bitmap = null;
            }
            
            if (imageViewReference != null && bitmap != null) {
                ImageView imageView = imageViewReference.get();
                BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
           
                // The bitmap is applied only if the view's placeholder still references this task;
                // a view reused for another key, or a collected one, gives a different or null
                // task and the result is dropped.
                if (this == bitmapDownloaderTask) {
	            	try {
						imageView.setImageBitmap(bitmap);
						if (finishListener != null)
			            	finishListener.finishOk();
						return;
					} catch (Exception e) {
					} 
               
                }
            } 
            // Cancellation, a null bitmap, a superseded view or an exception in setImageBitmap all
            // end here.
            if (finishListener != null)
            	finishListener.finishError();
        }
    }
	
	public class UriDownloaderTask extends CustomAsyncTask<String, Void, Bitmap> {
		
		@Override
		protected Bitmap doInBackground(String... params) {
			return null;
		}
	}
	
	/**
	 * Placeholder that shows a bitmap while weakly referencing its task, so
	 * getBitmapDownloaderTask can find the in-flight task from the view without keeping the task
	 * alive.
	 */
	public static class DownloadedBitmapDrawable extends BitmapDrawable {
		private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;
		
		public DownloadedBitmapDrawable(BitmapDownloaderTask bitmapDownloaderTask, Bitmap bitmap){
			super(PingMeApplication.getApplication().getResources(), bitmap);
			bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
		}
		
		public BitmapDownloaderTask getBitmapDownloaderTask() {
			return bitmapDownloaderTaskReference.get();
		}
	}
	
	/**
	 * Transparent placeholder with the same task link, used when no interim picture is shown.
	 */
	public static class DownloadedDrawable extends ColorDrawable {
		private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

		public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) {
			super(Color.TRANSPARENT);
			bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
		}

		public BitmapDownloaderTask getBitmapDownloaderTask() {
			return bitmapDownloaderTaskReference.get();
		}
	}
	
	/**
	 * Returns true when a new download should start: the view has no pending task, or it has one
	 * for another URL, which is cancelled first. Returns false when the pending task is for the
	 * same URL.
	 */
	private static boolean cancelPotentialDownload(String url, ImageView imageView) {
        BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

        if (bitmapDownloaderTask != null) {
            String bitmapUrl = bitmapDownloaderTask.url;
            if (bitmapUrl == null || (!bitmapUrl.equals(url))){
                bitmapDownloaderTask.cancel(true);
            } else {
                // The same URL is already being downloaded.
                return false;
            }
        }
        return true;
    }
	
	/**
	 * Finds the task through the view's current drawable; only the two placeholder types carry
	 * one, so any other drawable or a null view gives null.
	 */
	private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof DownloadedDrawable) {
				DownloadedDrawable downloadedDrawable = (DownloadedDrawable)drawable;
				return downloadedDrawable.getBitmapDownloaderTask();
			} else if (drawable instanceof DownloadedBitmapDrawable){
				DownloadedBitmapDrawable downloadedDrawable = (DownloadedBitmapDrawable)drawable;
				return downloadedDrawable.getBitmapDownloaderTask();
			}
		}
		return null;
	}

	public void setSize(int sz) {
		size = sz;
	}

	public void setFinishListener(FinishListener finishListener) {
		this.finishListener = finishListener;
	}

	/**
	 * Runs on the calling thread: it opens the photo stream for the given contact URI, decodes it
	 * and sets the result only if decoding worked, logs any error and closes the stream in
	 * finally.
	 */
	public void downloadUri(Uri photoUri, ImageView imageView, Context context) {
		InputStream photoDataStream = null;
		try {

			photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), photoUri);
			Bitmap photo = BitmapFactory.decodeStream(photoDataStream);
			if (photo != null)
				imageView.setImageBitmap(photo);
		} catch (Throwable e) {
			Log.e("Download", "Error while get photo");
		} finally {
			try{
				if (photoDataStream != null)
					photoDataStream.close();
			} catch (IOException e){
				e.printStackTrace();
			}
		}
	}
	
	public interface FinishListener{		
		public void finishOk();		
		public void finishError();		
	}

}
