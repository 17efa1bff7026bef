/*
 * Loads one image into a CropImageView so the user can crop it into an avatar for the thread in
 * the "message_thread_id" extra. The image is picked from the gallery, taken with the camera, or
 * downloaded from a URL. The choose and take cases copy the image to a file and pass it to
 * startEditing(String), which scales it into a shared temp file. Any other type posts message 87
 * to download into the crop view. Message 88 moves that bitmap through startEditing(Bitmap), and
 * message 89 reports failure. Save stores the crop, calls createNewAvatar and returns "cropped"
 * true. Discard, back and destroy all release the view's bitmap.
 */
package com.valdedex.pingme;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.network.utils.ImageDownloader;
import com.valdedex.pingme.ui.views.CropImageView;
import com.valdedex.pingme.utils.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Activity for user to crop selected photos.
 */
public class CropImageActivity extends CommonActivity {

	/**
	 * Discard sends back the numeric code for these types, not the original "type" string.
	 */
	private static final int TAKE_TYPE = 1;
	private static final int CHOOSE_TYPE = 2;
	private static final int GOOGLE_IMAGE_TYPE = 3;
	
	private int type;
	private Intent data;
	/** path to picture */
	private String fileNam;
	/**
	 * Stays -1 when the extra is missing; save passes it to createNewAvatar.
	 */
	private long messageThreadId = -1;
	private String googleSearchWord;
	
	@Override
	protected void handleMessageActivity(Message msg) {
		if(msg.what == 87){
			showProgress("", true);
			CropImageView imageView = (CropImageView) findViewById(R.id.crop_image_view);
			Intent intent = (Intent)msg.obj;
			// The download URL comes from the "image_url" extra of the Intent carried in msg.obj.
			String filePath = intent.getExtras().getString("image_url");
			ImageDownloader downloader = new ImageDownloader();
			downloader.setFinishListener(new ImageDownloader.FinishListener() {
				public void finishOk() {
					getHandler().sendEmptyMessage(88);
				}
				public void finishError() {
					getHandler().sendEmptyMessage(89);					
				}
			});
			downloader.directDownload(filePath, imageView, this, false, false);
		}else if(msg.what == 88){
			hideProgress();
			CropImageView imageView = (CropImageView) findViewById(R.id.crop_image_view);
			BitmapDrawable b = (BitmapDrawable)imageView.getDrawable();
			// The downloaded bitmap is taken out and the view cleared; startEditing(Bitmap) then
			// saves it, rescales it and sets the result as the new crop image.
			Bitmap b1 = b.getBitmap();
			imageView.setImageBitmap(null);
			startEditing(b1);
			imageView.postInvalidate();
		}else if(msg.what == 89){
			hideProgress();
			Toast.makeText(getApplicationContext(), getString(R.string.error_while_choose_picture), Toast.LENGTH_SHORT).show();
			finish();
		}
	}		

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		if(extras!=null){
			messageThreadId = extras.getLong("message_thread_id", -1);
		}
		
		setContentView(R.layout.crop_image_layout);
		final CropImageView cropImageView = (CropImageView)this.findViewById(R.id.crop_image_view);
		
		this.findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bitmap bitmap = null; 
				if(cropImageView!=null){
					bitmap = cropImageView.getBitmap();
				}
				// If no bitmap is available, save does nothing and the activity stays open.
				if(bitmap!=null){
					String filename = null;
					try {
						// If storing fails, the error is reported to Flurry, filename stays null,
						// and the activity stays open.
						filename = ImageUtil.storeBitmaps(CropImageActivity.this, null, bitmap);
					} catch (Exception ex) {
						
						FlurryAgent.onError("[Photo] Crop photo exception", "" + ex.getMessage(), "CropImageActivity");
						
						ex.printStackTrace();
					}
					
					// recicle cropped image
					if(bitmap!=null && !bitmap.isRecycled()){
						// The cropped bitmap is recycled whether or not storing succeeded.
						bitmap.recycle();
					}
					if(filename!=null){
						// The stored file and messageThreadId go to createNewAvatar before the
						// view's bitmap is released and the result is sent.
						createNewAvatar(filename, messageThreadId);
						if(cropImageView!=null){
							cropImageView.recicleBitmap();	
						}
						Intent intent = new Intent();
						intent.putExtra("cropped", true);	
						setResult(RESULT_OK, intent);
						finish();
					}
				}
			}
		});
		
		this.findViewById(R.id.discard_button).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {				
				if(cropImageView!=null){
					cropImageView.recicleBitmap();	
				}
				deleteFile();
				Intent intent = new Intent();
				// The result carries "cropped" false, the type code, and the search word when one
				// was set.
				intent.putExtra("type", type);
				intent.putExtra("cropped", false);
				if(googleSearchWord != null){
					intent.putExtra("search_word", googleSearchWord);
				}
				setResult(RESULT_OK, intent);
				finish();
			}
		});
			
		
		
		  if(extras!=null){
		    data = (Intent) extras.get("data");
		  } 
		  if(extras!=null && extras.get("type")!=null){
		    String type = (String) extras.get("type");
		    // Maps "choose" and "take" to their codes; any other string is treated as a download
		    // and reads "search_word" from data's extras.
		    if(type.equals("choose")){
		      this.type = CHOOSE_TYPE;
		    }else if(type.equals("take")){
		      this.type = TAKE_TYPE;
		    }else {
		    	this.type = GOOGLE_IMAGE_TYPE;
		    	googleSearchWord = data.getExtras().getString("search_word");
		    }
		  }else{
		    finish();
		  }
	
		  
		  if(this.type == CHOOSE_TYPE){
		    fileNam = choosePhotoOkCopyToFile(data);
		  }else if(this.type == TAKE_TYPE){
		    fileNam = takePhotoOkToFile(data);
		  }else {
			loadImage(data);
			// Returns early because the image exists only after the 87/88 message chain finishes.
			return;
		  }
		  
		  if(fileNam!=null){
		    startEditing(fileNam);
		  }else{
		    Toast.makeText(getApplicationContext(), getString(R.string.error_while_choose_picture), Toast.LENGTH_SHORT).show();
		    finish();
		  }
	}
	
	private void loadImage(Intent data) {
		Message msg = Message.obtain();
		msg.what = 87;
		msg.obj = data;
		getHandler().sendMessage(msg);		
	}

	@Override
	public void onBackPressed() {
		CropImageView cropImageView = (CropImageView)this.findViewById(R.id.crop_image_view);
		if(cropImageView!=null){
			cropImageView.recicleBitmap();	
		}
		deleteFile();
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		CropImageView cropImageView = (CropImageView)this.findViewById(R.id.crop_image_view);
		if(cropImageView!=null){
			cropImageView.recicleBitmap();	
		}
		super.onDestroy();
	}
	
	private void deleteFile(){
		if(fileNam!=null && type==TAKE_TYPE){
			final File file = new File(fileNam);
			if(file.exists()){
				// The delete runs on a new thread, so the click or back handler does not wait on
				// file I/O.
				new Thread(){
					@Override
					public void run() {
						file.delete();						
					}					
				}.start();				
			}
		}
	}

	private void startEditing(String fileName) {
		CropImageView cropImageView = (CropImageView)this.findViewById(R.id.crop_image_view);
		try{
			// temporary destination for picture
			String tempDest = CacheManager.getTempDir()+"/tempFile";
			File f = new File(tempDest);
			if(!f.exists()){
				f.createNewFile();
			}
			
			float percents = ImageUtil.scaleImage(new File(fileName), f, 1280);
			// A return of -1 is treated as failure; otherwise the scaled image is in the shared
			// temp file.
			if(percents == -1){
				finish();
			}else{
				Bitmap scaledPhoto = BitmapFactory.decodeFile(f.getAbsolutePath());	
				cropImageView.setImage(scaledPhoto);
				
				// Example: a camera photo keeps its original path in fileNam, so a later discard
				// deletes the camera file; other types switch to the temp copy, which deleteFile
				// never removes.
				if(f.exists() && type != TAKE_TYPE){
					fileNam = tempDest;
				}
			}		
		}catch(Throwable e){
			finish();
		}		
	}
	
	private void startEditing(Bitmap bitmap) {
		CropImageView cropImageView = (CropImageView)this.findViewById(R.id.crop_image_view);
		try{
			// temporary destination for picture
			String tempDest = CacheManager.getTempDir()+"/tempFile";
			File f = new File(tempDest);
			if(!f.exists()){
				f.createNewFile();
			}
			
			if(bitmap == null){
				finish();
			}else{
				FileOutputStream out = new FileOutputStream(f);
				try{
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}finally{
					out.close();
				}
				// Source and destination are the same file, so the PNG of the downloaded bitmap is
				// rewritten in place at scaled size.
				float percents = ImageUtil.scaleImage(f, f, 1280);
				if(percents == -1){
					finish();
				}else{
					Bitmap scaledPhoto = BitmapFactory.decodeFile(f.getAbsolutePath());	
					cropImageView.setImage(scaledPhoto);
					
					if(f.exists()){
						// In this download path type is never TAKE_TYPE, so deleteFile leaves this
						// temp file alone.
						fileNam = tempDest;
					}
				}
			}		
		}catch(Throwable e){
			e.printStackTrace();
			finish();
		}		
	}
}
