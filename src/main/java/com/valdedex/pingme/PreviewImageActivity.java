/*
 * Shows the full image of a stored media record. A cached low-resolution preview appears first
 * while ImageDownloader fetches the full image into a second view. The options menu can save the
 * image to the gallery on a background thread and, when open_ping is set, open the conversation
 * containing the media. Saving inserts the bitmap through MediaStore, reads back its file path and
 * then asks the media scanner to index that file.
 */
package com.valdedex.pingme;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.common.ContainerItem;
import com.valdedex.pingme.common.ContainerProperty;
import com.valdedex.pingme.common.MediaItem;
import com.valdedex.pingme.common.MessageItem;
import com.valdedex.pingme.common.MessageThreadItem;
import com.valdedex.pingme.network.utils.ImageDownloader;
import com.valdedex.pingme.utils.DateHelper;
import com.valdedex.pingme.utils.Logger;
import com.valdedex.pingme.utils.SharedPreferencesHelper;

import java.util.ArrayList;

/**
 * Needs the extras media_item_id and key. If either is missing, or the media record lacks a bucket
 * id or creator id, the activity finishes.
 */
public class PreviewImageActivity extends CommonActivity {

	/**
	 * Cache and download key of the full image; the Save menu entry only appears while it is set.
	 */
	private String key;
	/**
	 * Optional cache key of a smaller preview that is shown while the full image loads.
	 */
	private String previewKey;
	private long mediaItemId;
	private boolean openPing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview);
		try {
			Bitmap originalPattern = BitmapFactory.decodeResource(getResources(), R.drawable.bg_pattern);
            BitmapDrawable pattern = new BitmapDrawable(getResources(), originalPattern);            
            pattern.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            pattern.setDither(true);
            View rootLayout = findViewById(R.id.root_layout);
            if(rootLayout != null){
                rootLayout.setBackgroundDrawable(pattern);                
            }            
        } catch (Exception e) {
           Logger.info(this, e.getMessage()+"");
        }
    	if(getIntent()!=null){
			openPing = getIntent().getBooleanExtra("open_ping", false);
		}
		mediaItemId = getIntent().getLongExtra("media_item_id", -1);
		if(mediaItemId == -1){
			finish();
			return;
		}
		ImageView imageHolder = (ImageView) findViewById(R.id.preview);
		key = getIntent().getStringExtra("key");
		previewKey = getIntent().getStringExtra("preview");
		MediaItem media = getDBHelper().getMediaItemWithId(Long.toString(mediaItemId));
		if(media == null){
			finish();
			return;
		}
		// Unlike the audio screen, a record without a bucket id or creator id closes this screen
		// instead of only skipping the timestamp update.
		if(key == null || media == null || media.extBucketId == null || media.extCreatorId == -1){
			finish();
			return;
		}
		if(media != null && media.extBucketId != null && media.extCreatorId != -1){
			media.lastGetDate = DateHelper.getCurrentTimeStamp();
			media.insertOrUpdate();
		}
		if(previewKey != null){
			// A cached preview is shown right away; on a cache miss the preview view is left as it
			// is.
			Bitmap preview = CacheManager.loadBitmap(previewKey, CacheManager.TYPE.MEDIA);
			if(preview != null){
				imageHolder.setImageBitmap(preview);
			}
		}
		ImageView potentialView = (ImageView) findViewById(R.id.preview_image);
		ImageDownloader imageDownloader = new ImageDownloader();
		// The full image loads into preview_image, a separate view from the preview shown above.
		imageDownloader.download(key, potentialView, media.extBucketId,
				Long.toString(media.extCreatorId), null, this, true);
	}
	
	@Override
	public void onOptionsMenuClosed(Menu menu) {
		// Both ids are removed because onPrepareOptionsMenu adds them again each time the menu
		// opens.
		menu.removeItem(Menu.FIRST);
		menu.removeItem(Menu.FIRST+1);
		super.onOptionsMenuClosed(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Save uses Menu.FIRST and open-conversation uses Menu.FIRST+1, matching the dispatch in
		// onOptionsItemSelected.
		if(key != null){
			menu.add(Menu.NONE, Menu.FIRST, Menu.NONE, getResources().getString(R.string.save));
		}
		if (openPing) {
			menu.add(Menu.NONE, Menu.FIRST+1, Menu.NONE,
					getString(R.string.open_ping));
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == Menu.FIRST){
			saveImage();
		}else if (item.getItemId() == Menu.FIRST+1) {
			openPingForMedia();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Walks from media to container property, container item, message and thread, and opens the
	 * first thread it finds. A null at any link skips to the next property, and nothing happens if
	 * none of them resolves.
	 */
	private void openPingForMedia() {
		ArrayList<ContainerProperty> containerProperties = getDBHelper()
				.getContainerPropertyWithMediaItemId(mediaItemId);
		if (containerProperties != null) {
			for (ContainerProperty containerProperty : containerProperties) {
				ContainerItem containerItem = getDBHelper()
						.getContainerItemWithId(
								containerProperty.containerItemId);
				if (containerItem != null) {
					MessageItem messageItem = getDBHelper()
							.getMessageItemWithId(containerItem.messageItemId);
					if (messageItem != null) {
						MessageThreadItem msgThread = getDBHelper()
								.getMessageThreadItemWithMessageId(
										messageItem._id);
						if (msgThread != null) {
							Intent messageThreadIntent = new Intent(this,
									MessageThreadActivity.class);
							SharedPreferencesHelper.getInstance(
									getApplicationContext()).putPreference(
									"last_msg_id", -1);
							messageThreadIntent.putExtra("message_thread_id",
									msgThread._id);
							try {
								startActivity(messageThreadIntent);
								finish();
								return;
							} catch (ActivityNotFoundException e) {
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	protected void handleMessageActivity(Message msg) {
	}
	
	private void saveImage(){
		ImageView potentialView = (ImageView) findViewById(R.id.preview_image);
		final Drawable drawable = potentialView.getDrawable();
		Bitmap bitmap = null;
        // The bitmap is taken from the view only when it holds a DownloadedBitmapDrawable;
        // otherwise the thread falls back to the cache by key.
        if(drawable instanceof ImageDownloader.DownloadedBitmapDrawable){
        	ImageDownloader.DownloadedBitmapDrawable imageBitmapDrawable = (ImageDownloader.DownloadedBitmapDrawable) drawable;
        	bitmap = imageBitmapDrawable.getBitmap();
        }
        final Bitmap btmp = bitmap; 
        // Storage and content-provider work runs off the UI thread, and every outcome is reported
        // through showToastInUiThread.
        new Thread(){
        	@Override
        	public void run() {
        		Bitmap bmp = btmp;
        		if(key !=null && bmp == null){
					bmp = CacheManager.loadBitmap(key, CacheManager.TYPE.MEDIA);
					if(bmp == null){
						showToastInUiThread(getResources().getString(
								R.string.image_not_loaded), Toast.LENGTH_SHORT);
						return;
					}
				}
				// Nothing is written unless external storage is mounted.
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					showToastInUiThread(getResources().getString(
							R.string.please_insert_sd_card), Toast.LENGTH_SHORT);
					return;
				} else {
					Cursor cursor = null;
					try {
						// The title carries the current time in milliseconds, so repeated saves
						// get distinct names.
						String url = MediaStore.Images.Media.insertImage(
								getContentResolver(), bmp, "PingMeImage_" + System.currentTimeMillis(),
								"PingMe saved image");

						Uri imageUri = Uri.parse(url);
						// Reads the DATA column of the new gallery entry to get its file path for
						// the scanner.
						cursor = getContentResolver().query(imageUri,
								new String[] { MediaStore.Images.ImageColumns.DATA }, null,
								null, null);
						if (cursor != null && cursor.moveToFirst()) {
							String imageFilePath = cursor.getString(0);
							if (imageFilePath != null) {
								showToastInUiThread(
										getResources().getString(
												R.string.saved_in_gallery),
										Toast.LENGTH_SHORT);
                                // The file is scanned with the MIME type image/jpeg.
                                MediaScannerWrapper scanner = new MediaScannerWrapper(getApplicationContext(), imageFilePath, "image/jpeg");
                                scanner.scan();
							} else {
								showToastInUiThread(getResources().getString(
										R.string.image_saving_error), Toast.LENGTH_SHORT);
							}
						} else {
							showToastInUiThread(getResources().getString(
									R.string.image_saving_error), Toast.LENGTH_SHORT);
						}
					} catch (Throwable e) {
						showToastInUiThread(getResources().getString(
								R.string.image_saving_error), Toast.LENGTH_SHORT);
						e.printStackTrace();
					} finally {
						if (cursor != null) {
							cursor.close();
						}
						if (bmp != null && !bmp.isRecycled()) {
							bmp.recycle();
						}
					}
				}             	
        	}
        }.start();		
	}

    /**
     * Connects to the system media scanner, scans one file once the connection is up, and
     * disconnects when the scan reports completion.
     */
    public class MediaScannerWrapper implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection mConnection;
        // filename of the media that we want to know about
        private String                 mPath;
        // and its MIME type
        private String                 mMimeType;

        public MediaScannerWrapper(Context context, String filePath, String mime) {
            mPath = filePath;
            mMimeType = mime;
            mConnection = new MediaScannerConnection(context, this);
        }

        public void scan() {
            // this is async. Simply connect, and wait for 
            // onMediaScannerConnected(). when the media scanner is ready, this 
            // method will be called
            mConnection.connect();
        }

        public void onMediaScannerConnected() {
            // call the service to scan the file associated with the specified 
            // MIME type
            mConnection.scanFile(mPath, mMimeType);
        }

        public void onScanCompleted(String path, Uri uri) {
            if (mConnection != null) {
                // scanning complete. disconnect because the service is no 
                // longer required
                mConnection.disconnect();                   
            }
        }
    }
	
}
