/*
 * Shows a preview of one image and returns a file path to the caller when the user saves it. The
 * image is picked from the gallery, taken with the camera, or downloaded from a URL. onCreate
 * reads the "type" and "data" extras. The choose and take cases copy the image to a file and pass
 * it to startEditing(String), which scales it into a shared temp file and shows it. Any other type
 * posts message 87, which downloads into the preview view. Message 88 then stores that bitmap with
 * startEditing(Bitmap), and message 89 reports failure. fileNam holds the current path: save
 * returns it, while discard and back delete it only for camera photos.
 */
package com.valdedex.pingme;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.network.utils.ImageDownloader;
import com.valdedex.pingme.utils.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Activity for confirmation of an inserted photo.
 *
 */
public class ConfirmInsertImageActivity extends CommonActivity {

	/**
	 * Image taken by user's camera code
	 */
	private static final int TAKE_TYPE = 1;
	/**
	 * Image chosen from gallery code
	 */
	private static final int CHOOSE_TYPE = 2;
	/**
	 * Chosen for any "type" extra other than "choose" or "take"; the image then comes from the
	 * "image_url" extra of data, not from a local file.
	 */
	private static final int GOOGLE_IMAGE_TYPE = 3;
	/**
	 * Holds one of the three constants, set in onCreate; deleteFile and startEditing(String)
	 * delete files only when it is TAKE_TYPE.
	 */
	private int type;
	/**
	 * The Intent from the "data" extra; it is passed to the copy helpers or, in the download case,
	 * carried as msg.obj of message 87.
	 */
	private Intent data;
	/**
	 * Inserted photo file name with absolute path
	 */
	private String fileNam;
	/**
	 * Boolean value which indicates if the photo loading from the website is finished
	 */
	private boolean googleLoaded;
	/**
	 * Key word used in google search
	 */
	private String googleSearchWord;
	
	@Override
	protected void handleMessageActivity(Message msg) {
		// Message 87 comes from loadImage and starts the download; the listener answers with 88 on
		// success or 89 on failure, so the three branches run as one sequence.
		if(msg.what == 87){
			showProgress("", true);
			ImageView imageView = (ImageView) findViewById(R.id.image_preview);
			Intent intent = (Intent)msg.obj;
			String filePath = intent.getExtras().getString("image_url");
			ImageDownloader downloader = new ImageDownloader();
			downloader.setFinishListener(new ImageDownloader.FinishListener() {
				@Override
				public void finishOk() {
					// googleLoaded is what the save button checks when a search word is set, so
					// save does nothing until this runs.
					getHandler().sendEmptyMessage(88);
					googleLoaded = true;
				}
				@Override
				public void finishError() {
					getHandler().sendEmptyMessage(89);					
				}
			});
			// The preview view is handed to the downloader, and branch 88 reads the result back
			// from this same view's drawable.
			downloader.directDownload(filePath, imageView, this, false, false);
		}else if(msg.what == 88){
			hideProgress();
			ImageView imageView = (ImageView) findViewById(R.id.image_preview);
			if(imageView!=null){
				BitmapDrawable b = (BitmapDrawable)imageView.getDrawable();
				Bitmap b1 = b.getBitmap();
				if(b1!=null && !b1.isRecycled()){
					// startEditing(Bitmap) writes the bitmap to the temp file and points fileNam
					// at it, which is the path save returns.
					startEditing(b1);
				}
			}
		}else if(msg.what == 89){
			hideProgress();
			Toast.makeText(getApplicationContext(), getString(R.string.error_while_choose_picture), Toast.LENGTH_SHORT).show();
			finish();
		}
	}		

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.insert_image_layout);
		
		final ImageView cropImageView = (ImageView)this.findViewById(R.id.crop_image_view);
		this.findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no search word, save always proceeds; in the download case it is ignored
				// until googleLoaded is true.
				if(googleSearchWord == null || googleLoaded){
					// The bitmap is recycled before finishing so its memory can be released.
					recicleImageView();				
					Intent intent = new Intent();
					intent.putExtra("filename", fileNam);	
					setResult(RESULT_OK, intent);
					finish();					
				}
			}
		});
		this.findViewById(R.id.discard_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				// Discard also returns RESULT_OK; it differs from save by having no "filename"
				// extra, plus "search_word" when one was set.
				if(googleSearchWord == null){
					recicleImageView();
				}
				deleteFile();
				Intent intent = new Intent();
				if(googleSearchWord != null){
					intent.putExtra("search_word", googleSearchWord);
				}
				setResult(RESULT_OK, intent);
				finish();
			}
		});
			
		Bundle extras = getIntent().getExtras();
		if(extras!=null){
			data = (Intent) extras.get("data");
		} 
		if(extras!=null && extras.get("type")!=null){
			String type = (String) extras.get("type");
			if(type!=null){
				if(type.equals("choose")){
					this.type = CHOOSE_TYPE;
				}else if(type.equals("take")){
					this.type = TAKE_TYPE;
				}else {
					this.type = GOOGLE_IMAGE_TYPE;
					googleSearchWord = data.getExtras().getString("search_word");
				}
			}
		} else {
			finish();
		}

		// Both helpers return a path, or null, which leads to the error toast below.
		if(this.type == CHOOSE_TYPE){
			fileNam = choosePhotoOkCopyToFile(data);
		} else if(this.type == TAKE_TYPE){
			fileNam = takePhotoOkToFile(data);
		} else {
			loadImage(data);
			// Returns early because in this case the file exists only after the 87/88 message
			// chain finishes.
			return;
		}
		
		if(fileNam != null){
			startEditing(fileNam);
		} else {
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
		deleteFile();
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Recycle image view. After recycling the image can become released from memory.
	 */
	private void recicleImageView() {
		ImageView imageView = (ImageView)this.findViewById(R.id.image_preview);		
		if(imageView!=null && imageView.getDrawable()!=null){
			BitmapDrawable b = (BitmapDrawable)imageView.getDrawable();
			Bitmap b1 = b.getBitmap();
			// The view is cleared before the recycle, so it never holds a recycled bitmap.
			imageView.setImageBitmap(null);
			if(b1!=null && !b1.isRecycled()){
				b1.recycle();
			}
		}
	}
	
	/**
	 * Delete local file from storage. 
	 * 
	 */
	private void deleteFile(){
		// Example: a camera photo, once scaled, has fileNam set to the temp path, so this deletes
		// the temp copy; chosen and downloaded files are never deleted here.
		if(fileNam!=null && type==TAKE_TYPE){
			File file = new File(fileNam);
			if(file.exists()){
				file.delete();
			}
		}
	}
	
	/**
	 * Show picture on view
	 * 
	 * @param filePath
	 */
	private void startEditing(String filePath) {
		ImageView imageView = (ImageView)this.findViewById(R.id.image_preview);		
		try{
			// temporary destination for picture
			String tempDest = CacheManager.getTempDir()+"/tempFile";
			File f = new File(tempDest);
			if(!f.exists()){
				f.createNewFile();
			}
			
			float percents = ImageUtil.scaleImage(new File(filePath),f, 1280);
			// A return of -1 is treated as failure; any other value means the scaled copy is in f.
			if(percents == -1){
				finish();
			}else{
				Bitmap scaledPhoto = BitmapFactory.decodeFile(tempDest);	
				imageView.setImageBitmap(scaledPhoto);
				
				if(f.exists()){
					// The camera original is deleted once the scaled copy exists, and fileNam
					// moves to the temp path for the later save or delete.
					if(type==TAKE_TYPE){
						new File(filePath).delete();
					}
					fileNam = tempDest;
				}
			}		
		}catch(Throwable e){
			e.printStackTrace();
			finish();
		}		
	}
	
	/**
	 * Store the bitmap into a temporary file
	 * @param bitmap 
	 */
	private void startEditing(Bitmap bitmap) {
		try{
			// temporary destination for picture
			String tempDest = CacheManager.getTempDir()+"/tempFile";
			File f = new File(tempDest);
			if(!f.exists()){
				f.createNewFile();
			}
			
			if(bitmap == null || bitmap.isRecycled()){
				finish();
			}else{
				FileOutputStream out = new FileOutputStream(f);
				try{
					// PNG is lossless, so the quality argument of 100 has no effect.
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}finally{
					out.close();
				}
				if(f.exists()){
					fileNam = tempDest;
				}
			}
		}catch(Throwable e){
			e.printStackTrace();
			finish();
		}		
	}
}
