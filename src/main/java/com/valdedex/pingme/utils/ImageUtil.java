/*
 * Image helpers that shrink a picture file and save avatar bitmaps as compressed files in the
 * cache directories. scaleImage reads only a file's bounds, picks a power-of-two sample size,
 * decodes at that size and re-encodes the result to a second file. storeBitmaps writes three sizes
 * of an avatar under a fresh UUID name. storeFacebookBitmaps writes one 160x160 image named after
 * a Facebook id. All three methods pick PNG only when the source MIME type contains "png" and
 * otherwise use JPEG at quality 80. Both store methods draw through one shared filtering Paint,
 * and scaleImage and storeBitmaps are synchronized on the class.
 */
package com.valdedex.pingme.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.common.BaseDBObject;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtil {
	/**
	 * Shared by every draw in this class; bitmap filtering smooths the image when drawBitmap
	 * scales it up or down.
	 */
	public static Paint paint = new Paint();
	static {
		paint.setFilterBitmap(true);
	}

	/**
	 * Returns the source width divided by its height, or -1 when the bounds can't be read; errors
	 * while decoding or writing are only logged, so a ratio can be returned even though nothing
	 * was written to localFile.
	 */
	public static synchronized float scaleImage(File inputLocalFile,
			File localFile, int limitedSize) throws FileNotFoundException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Bounds-only decoding fills in width, height and MIME type without allocating pixels, so
		// even very large files are cheap to inspect here.
		options.inJustDecodeBounds = true;
		FileInputStream boundsStream = new FileInputStream(inputLocalFile);
		try {
			BitmapFactory.decodeStream(boundsStream, null, options);
		} finally {
			closeQuietly(boundsStream);
		}
		String imageMimeType = options.outMimeType;
		int widthTmp = options.outWidth;
		int heightTmp = options.outHeight;
		float retVal;
		// A non-image or unreadable file leaves the width and height at zero or below, and that
		// case takes the -1 branch without touching localFile.
		if (widthTmp > 0 && heightTmp > 0) {
			int targetSize;
			int maxV = Math.max(widthTmp, heightTmp);
			// The target is the smaller of limitedSize and the longer side, so an image is never
			// scaled up; for example 300x200 with a limit of 500 gives a target of 300 and a scale
			// of 1.
			if(limitedSize>maxV)
			{
				targetSize=maxV;
			}
			else
			{
				targetSize=limitedSize;
			}
			int scale = 1;
			// Taken from the full-size values before the loop halves them; for 1200x800 this is
			// 1.5.
			retVal = (float)widthTmp/(float)heightTmp;
			// Halves both sides until each fits the target and doubles the sample size each time;
			// for 1200x800 with a target of 500 this goes 600x400 and then 300x200, giving a scale
			// of 4.
			while (widthTmp > targetSize || heightTmp > targetSize) {
				widthTmp /= 2;
				heightTmp /= 2;
				scale *= 2;
			}
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			FileInputStream fis = null;
			FileOutputStream fos = null;
			try {
				fis = new FileInputStream(inputLocalFile);
				Bitmap bmpset = BitmapFactory.decodeStream(fis, null, o2);
				fos = new FileOutputStream(localFile);
				// A null MIME type, which bounds decoding reports for unknown formats, falls
				// through to JPEG.
				if (imageMimeType != null) {
					if (imageMimeType.toLowerCase().contains("png")) {
						bmpset.compress(CompressFormat.PNG, 80, fos);
					} else {
						bmpset.compress(CompressFormat.JPEG, 80, fos);
					}
				} else {
					bmpset.compress(CompressFormat.JPEG, 80, fos);
				}
				if (bmpset != null && bmpset.isRecycled() == false) {
					bmpset.recycle();
				}
			} catch (Throwable ex) {
				Logger.error(ImageUtil.class,"bitmap scaling error");
			} finally {
				closeQuietly(fis);
				closeQuietly(fos);
			}
			
		}
		else
		{
			retVal=-1;
		}
		return retVal;
	}

	/**
	 * Writes "<uuid>_full", "<uuid>_2x" and "<uuid>_1x" into the avatar directory and returns the
	 * UUID, or null when the bitmap has no size or writing fails. On the normal path the caller's
	 * bitmap is recycled, so it must not be used after this call.
	 */
	public static synchronized String storeBitmaps(Context context,
			String localFileFullPath, Bitmap bitmapOriginal) throws Exception {
		String filename;
		filename = BaseDBObject.createUUID();
		String storedFileAbsoluteOriginal = CacheManager.getAvatarDir()
				+ File.separator + filename + "_full";
		String storedFileAbsoluteBig = CacheManager.getAvatarDir()
				+ File.separator + filename + "_2x";
		String storedFileAbsoluteSmall = CacheManager.getAvatarDir()
				+ File.separator + filename + "_1x";
		// Creating the files first makes any failure to create them throw out of the method before
		// any bitmap work; existing files are left in place and overwritten below.
		File newTempFileOriginal = new File(storedFileAbsoluteOriginal);
		if (!newTempFileOriginal.exists()) {
			newTempFileOriginal.createNewFile();
		}
		File newTempFileBig = new File(storedFileAbsoluteBig);
		if (!newTempFileBig.exists()) {
			newTempFileBig.createNewFile();
		}
		File newTempFileSmall = new File(storedFileAbsoluteSmall);
		if (!newTempFileSmall.exists()) {
			newTempFileSmall.createNewFile();
		}
		Bitmap bitmapOriginalScaled;
		Bitmap bigBitmap;
		Bitmap smallBitmap;
		int widthOriginal = bitmapOriginal.getWidth();
		int heightOriginal = bitmapOriginal.getHeight();
		if (widthOriginal > 0 && heightOriginal > 0) {
			int targetSize = 500;
			// Caps the longer side at 500 and keeps the aspect ratio; for 1000x750 the ratio is
			// 1.333, giving 500x375. With equal sides the else branch gives 500x500, and images
			// already within 500 keep their size.
			if (widthOriginal > targetSize || heightOriginal > targetSize) {
				float ratio = (float) widthOriginal
						/ (float) heightOriginal;
				if (widthOriginal > heightOriginal) {
					widthOriginal = targetSize;
					heightOriginal = (int) ((float) widthOriginal / ratio);
				} else {
					heightOriginal = targetSize;
					widthOriginal = (int) ((float) heightOriginal * ratio);
				}
			}
			bitmapOriginalScaled = Bitmap.createBitmap(widthOriginal,
					heightOriginal, Bitmap.Config.ARGB_8888);

			RectF rectfOrig = new RectF(0, 0,
					bitmapOriginalScaled.getWidth(),
					bitmapOriginalScaled.getHeight());
			Canvas canvasOrig = new Canvas(bitmapOriginalScaled);
			canvasOrig.clipRect(rectfOrig);
			canvasOrig.drawBitmap(bitmapOriginal, new Rect(0, 0,
					bitmapOriginal.getWidth(), bitmapOriginal.getHeight()),
					new Rect(0, 0, widthOriginal, heightOriginal), paint);

			// Both values are 160, so target always resolves to 160.
			int targetSize1 = 160;
			targetSize = 160;
			int target = (targetSize < targetSize1) ? targetSize
					: targetSize1;
	
			
			// The whole source is drawn into a 160x160 square, so a non-square source is stretched
			// rather than cropped.
			bigBitmap = Bitmap.createBitmap(target, target,
					Bitmap.Config.ARGB_8888);

			RectF rectf = new RectF(0, 0, bigBitmap.getWidth(),
					bigBitmap.getHeight());
			Canvas canvas = new Canvas(bigBitmap);
			canvas.clipRect(rectf);
			canvas.drawBitmap(bitmapOriginal, new Rect(0, 0,
					bitmapOriginal.getWidth(), bitmapOriginal.getHeight()),
					new Rect(0, 0, target, target), paint);

			// The same full-source-to-square mapping at 80x80.
			smallBitmap = Bitmap.createBitmap(80, 80,
					Bitmap.Config.ARGB_8888);
			
			RectF rectfsmall = new RectF(0, 0, smallBitmap.getWidth(),
					smallBitmap.getHeight());
			Canvas smallCanvas = new Canvas(smallBitmap);
			smallCanvas.clipRect(rectfsmall);
			smallCanvas.drawBitmap(bitmapOriginal, new Rect(0, 0,
					bitmapOriginal.getWidth(), bitmapOriginal.getHeight()),
					new Rect(0, 0, 80, 80), paint);
			String mimetype = "jpg";

			// With no path the default "jpg" selects JPEG; with a path the real MIME type is read
			// from the file's bounds, and it may be null.
			if (localFileFullPath != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(localFileFullPath, options);
				mimetype = options.outMimeType;
			}
			FileOutputStream fosOriginal = null;
			FileOutputStream fosBig = null;
			FileOutputStream fosSmall = null;
			try {
				fosOriginal = new FileOutputStream(storedFileAbsoluteOriginal);
				fosBig = new FileOutputStream(storedFileAbsoluteBig);
				fosSmall = new FileOutputStream(storedFileAbsoluteSmall);
				if (mimetype != null) {
					if (mimetype.toLowerCase().contains("png")) {

						bitmapOriginalScaled.compress(CompressFormat.PNG, 80,
								fosOriginal);
						bigBitmap.compress(CompressFormat.PNG, 80,
								fosBig);
						smallBitmap.compress(CompressFormat.PNG, 80,
								fosSmall);
					} else {
						bitmapOriginalScaled.compress(CompressFormat.JPEG, 80,
								fosOriginal);
						bigBitmap.compress(CompressFormat.JPEG, 80,
								fosBig);
						smallBitmap.compress(CompressFormat.JPEG, 80,
								fosSmall);
					}
				} else {
					bitmapOriginalScaled.compress(CompressFormat.JPEG, 80,
							fosOriginal);
					bigBitmap.compress(CompressFormat.JPEG, 80,
							fosBig);
					smallBitmap.compress(CompressFormat.JPEG, 80,
							fosSmall);

				}
			} catch (Throwable ex) {
				filename = null;
				ex.printStackTrace();
				if (newTempFileBig != null) {
					newTempFileBig.delete();
				}
				if (newTempFileOriginal != null) {
					newTempFileOriginal.delete();
				}
				if (newTempFileSmall != null) {
					newTempFileSmall.delete();
				}
			} finally {
				closeQuietly(fosOriginal);
				closeQuietly(fosBig);
				closeQuietly(fosSmall);
			}
			// Runs after both success and failure, which frees the pixel memory of the caller's
			// bitmap and of the three copies.
			if (bitmapOriginal != null
					&& bitmapOriginal.isRecycled() == false) {
				bitmapOriginal.recycle();
			}
			if (bitmapOriginalScaled != null
					&& bitmapOriginalScaled.isRecycled() == false) {
				bitmapOriginalScaled.recycle();
			}
			if (bigBitmap != null && bigBitmap.isRecycled() == false) {
				bigBitmap.recycle();
			}
			if (smallBitmap != null && smallBitmap.isRecycled() == false) {
				smallBitmap.recycle();
			}
		} else {
			filename = null;
		}
		return filename;
	}

	/**
	 * Writes a single file named by facebook_id into the Facebook avatar directory and returns
	 * that id, or null on failure or for an empty bitmap. Unlike storeBitmaps it does not recycle
	 * the caller's bitmap and is not synchronized.
	 */
	public static String storeFacebookBitmaps(Context context, String facebook_id,
			String localFileFullPath, Bitmap bitmapOriginal) throws IOException {
		String filename;
		// The file name is the Facebook id itself, so a second call for the same id overwrites the
		// earlier image.
		filename = facebook_id;
		String storedFileAbsoluteBig = CacheManager.getFacebookAvatarDir()
				+ File.separator + facebook_id;
		File newTempFileBig = new File(storedFileAbsoluteBig);
		if (!newTempFileBig.exists()) {
			newTempFileBig.createNewFile();
		}
		Bitmap bitmapOriginalScaled;
		Bitmap bigBitmap;
		Bitmap smallBitmap;
		int widthOriginal = bitmapOriginal.getWidth();
		int heightOriginal = bitmapOriginal.getHeight();
		if (widthOriginal > 0 && heightOriginal > 0) {
			int targetSize = 500;
			if (widthOriginal > targetSize || heightOriginal > targetSize) {
				float ratio = (float) widthOriginal
						/ (float) heightOriginal;
				if (widthOriginal > heightOriginal) {
					widthOriginal = targetSize;
					heightOriginal = (int) ((float) widthOriginal / ratio);
				} else {
					heightOriginal = targetSize;
					widthOriginal = (int) ((float) heightOriginal * ratio);
				}
			}
			bitmapOriginalScaled = Bitmap.createBitmap(widthOriginal,
					heightOriginal, Bitmap.Config.ARGB_8888);

			RectF rectfOrig = new RectF(0, 0,
					bitmapOriginalScaled.getWidth(),
					bitmapOriginalScaled.getHeight());
			Canvas canvasOrig = new Canvas(bitmapOriginalScaled);
			canvasOrig.clipRect(rectfOrig);
			canvasOrig.drawBitmap(bitmapOriginal, new Rect(0, 0,
					bitmapOriginal.getWidth(), bitmapOriginal.getHeight()),
					new Rect(0, 0, widthOriginal, heightOriginal), paint);

			int targetSize1 = 160;
			targetSize = 160;
			int target = (targetSize < targetSize1) ? targetSize
					: targetSize1;
			bigBitmap = Bitmap.createBitmap(target, target,
					Bitmap.Config.ARGB_8888);

			RectF rectf = new RectF(0, 0, bigBitmap.getWidth(),
					bigBitmap.getHeight());
			Canvas canvas = new Canvas(bigBitmap);
			canvas.clipRect(rectf);
			canvas.drawBitmap(bitmapOriginal, new Rect(0, 0,
					bitmapOriginal.getWidth(), bitmapOriginal.getHeight()),
					new Rect(0, 0, target, target), paint);

			smallBitmap = Bitmap.createBitmap(80, 80,
					Bitmap.Config.ARGB_8888);
			
			RectF rectfsmall = new RectF(0, 0, smallBitmap.getWidth(),
					smallBitmap.getHeight());
			Canvas smallCanvas = new Canvas(smallBitmap);
			smallCanvas.clipRect(rectfsmall);
			smallCanvas.drawBitmap(bitmapOriginal, new Rect(0, 0,
					bitmapOriginal.getWidth(), bitmapOriginal.getHeight()),
					new Rect(0, 0, 80, 80), paint);
			String mimetype = "jpg";

			if (localFileFullPath != null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(localFileFullPath, options);
				mimetype = options.outMimeType;
			}
			// Only the 160x160 image is written to disk here.
			FileOutputStream fosBig = null;
			try {
				fosBig = new FileOutputStream(storedFileAbsoluteBig);
				if (mimetype != null) {
					if (mimetype.toLowerCase().contains("png")) {
						bigBitmap.compress(CompressFormat.PNG, 80,
								fosBig);
					} else {
						bigBitmap.compress(CompressFormat.JPEG, 80,
								fosBig);
					}
				} else {
					bigBitmap.compress(CompressFormat.JPEG, 80,
							fosBig);

				}
			} catch (Throwable ex) {
				filename = null;
				ex.printStackTrace();
				if (newTempFileBig != null) {
					newTempFileBig.delete();
				}
			} finally {
				closeQuietly(fosBig);
			}
		} else {
			filename = null;
		}
		return filename;
	}

	/**
	 * Accepts null, so it can be called from finally blocks where the stream may never have been
	 * opened; a failure to close is ignored.
	 */
	private static void closeQuietly(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				// Nothing more can be done with the stream here.
			}
		}
	}

}
