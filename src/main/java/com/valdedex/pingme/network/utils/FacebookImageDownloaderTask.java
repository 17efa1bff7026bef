/*
 * Background task that downloads a profile picture by id through ContentDownloader, decodes the
 * file into a Bitmap and shows it in an ImageView. The view is held weakly, and on the UI thread
 * its minimum height is stretched to the picture's aspect ratio.
 */
package com.valdedex.pingme.network.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.valdedex.pingme.PingMeApplication;
import com.valdedex.pingme.network.ContentDownloader;
import com.valdedex.pingme.utils.Logger;

import java.io.File;
import java.lang.ref.WeakReference;

public class FacebookImageDownloaderTask extends CustomAsyncTask<String, Void, Bitmap> {
	
	private final WeakReference<ImageView> imageViewReference;
    private String url;
    private PingMeApplication context;
   
    public FacebookImageDownloaderTask(PingMeApplication context, ImageView imageView) {
    	this.context = context;
    	imageViewReference = new WeakReference<ImageView>(imageView);

    }
	
	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bmp = null;
		String key = params[0];
				
		ContentDownloader downloadRequest = new ContentDownloader();
        Operation operation = new Operation();
        operation.postData = key;
        // The id from params[0] builds the picture URL and also serves as postData and the file
        // name.
        operation.serviceUrl = "http://graph.facebook.com/"+ key+"/picture";
        operation.name = key.trim();
        File bitmapFile = downloadRequest.downloadContentFacebook(context, operation);
        if (bitmapFile == null){
        	return bmp;
        }
        try{
        	bmp = BitmapFactory.decodeFile(bitmapFile.getAbsolutePath());
        	if (bmp == null){
        		Logger.error(this, "Cant decode bitmap file");
        		return null;
        	}
        }catch(Throwable e) {
        	bmp = null;
        	e.printStackTrace();
        	}
        
        return bmp;
	}
	
	@Override
    protected void onPostExecute(Bitmap bitmap) {
        if (isCancelled()) {
        	bitmap = null;
        }

        if (imageViewReference != null && bitmap != null) {
            final ImageView imageView = imageViewReference.get();
       
            if (imageView != null){
            	// Minimum height is 200 density-scaled pixels times height/width; a 100x50 bitmap
            	// at density 2 gives 200*2*0.5 = 200.
            	if (bitmap.getWidth() > 0 && bitmap.getHeight() > 0){
            		float ratio = (float)bitmap.getHeight() / (float)bitmap.getWidth();
            		int height = (int) (200*PingMeApplication.density*ratio);
            		imageView.setMinimumHeight(height);
            	}
            	imageView.setImageBitmap(bitmap);
            }
        }
    }

}
