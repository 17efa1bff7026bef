/*
 * Shows a stored media item full screen and lets the user save it to the device gallery. onCreate
 * resolves the item from the media_item_id extra and stamps its last-get time. It then shows a
 * cached smaller bitmap under the preview key and starts ImageDownloader for the full image under
 * key. The options menu offers Save only when key is present. saveImage then works on a worker
 * thread: it inserts the bitmap into MediaStore, looks up the resulting file path and hands it to
 * MediaScannerWrapper so the gallery indexes the file.
 */
package com.valdedex.pingme;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.common.MediaItem;
import com.valdedex.pingme.network.utils.ImageDownloader;
import com.valdedex.pingme.utils.DateHelper;

public class PreviewActivity extends CommonActivity {
    /**
     * Image key from the launching intent. It is used for the full-size download, for the cache
     * fallback when saving, and to decide whether the Save menu item appears.
     */
    private String key;
    /**
     * Cache key of a smaller bitmap shown at once while the full image downloads; it may be null.
     */
    private String previewKey;

    @Override
    protected void handleMessageActivity(Message msg) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview);
        // -1 is the default returned when the extra is absent, so it doubles as the missing-id
        // marker.
        long id = getIntent().getLongExtra("media_item_id", -1);
        if (id == -1) {
            finish();
        } else {
            ImageView preview = (ImageView) findViewById(R.id.preview);
            key = getIntent().getStringExtra("key");
            previewKey = getIntent().getStringExtra("preview");
            MediaItem media = getDBHelper().getMediaItemWithId(Long.toString(id));
            if (media == null) {
                finish();
            }
            // The download needs both a bucket id and a creator id, and -1 is treated as an unset
            // creator. A missing key, item or id closes the screen.
            if (key != null && media != null && media.extBucketId != null && media.extCreatorId != -1l) {

                // The access time is stamped and persisted before any image work starts.
                media.lastGetDate = DateHelper.getCurrentTimeStamp();
                media.insertOrUpdate();
                if (previewKey != null) {
                    // This bitmap goes into the separate preview view so something is visible
                    // before the full image arrives in preview_image.
                    Bitmap bmp = new CacheManager().loadBitmap(previewKey, CacheManager.TYPE.MEDIA);
                    if (bmp != null) {
                        preview.setImageBitmap(bmp);
                    }
                }
                ImageView previewImage = (ImageView) findViewById(R.id.preview_image);
                ImageDownloader imageDownloader = new ImageDownloader();
                // The creator id is passed as a string, so a creator id of 42 becomes "42".
                imageDownloader.download(key, previewImage, media.extBucketId, Long.toString(media.extCreatorId), null, this, true);

            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the one matched in onOptionsItemSelected. Without a key there is neither a
        // download nor a cache entry to save from, so the item is left out.
        if (key != null) {
            menu.add(Menu.NONE, 1, Menu.NONE,
                    getResources().getString(R.string.save));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            saveImage();
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveImage() {
        ImageView img = (ImageView) findViewById(R.id.preview_image);
        Drawable d = img.getDrawable();
        Bitmap btmp = null;
        // Only a drawable produced by ImageDownloader exposes its bitmap here. Any other drawable,
        // or none yet, leaves btmp null, and the worker then falls back to the cache.
        if (d instanceof ImageDownloader.DownloadedBitmapDrawable) {
            btmp = ((ImageDownloader.DownloadedBitmapDrawable) d).getBitmap();
        }

        final Bitmap finalBmp = btmp;
        // Cache loading and MediaStore work happen off the UI thread, and every outcome is
        // reported through showToastInUiThread.
        new Thread() {
            public void run() {
                Bitmap bmp = finalBmp;
                if (key != null && bmp == null) {
                    bmp = new CacheManager().loadBitmap(key, CacheManager.TYPE.MEDIA);
                    if (bmp == null) {
                        showToastInUiThread(getResources().getString(R.string.image_not_loaded), Toast.LENGTH_SHORT);
                        return;
                    }
                }
                // MediaStore insertion here needs mounted external storage, so an unmounted volume
                // stops the save with a prompt.
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    showToastInUiThread(getResources().getString(R.string.please_insert_sd_card), Toast.LENGTH_SHORT);
                    return;
                }
                Cursor cursor = null;
                try {
                    // insertImage returns a content URI string for the new row. The title is made
                    // distinct by the current millisecond time.
                    String url = MediaStore.Images.Media.insertImage(getContentResolver(), bmp, "PingMeImage_" + System.currentTimeMillis(), "PingMe saved image");
                    Uri uri = Uri.parse(url);
                    // The DATA column gives the file system path, which the media scanner takes
                    // instead of the content URI.
                    cursor = getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        String imageFilePath = cursor.getString(0);
                        if (imageFilePath != null) {
                            showToastInUiThread(getResources().getString(R.string.saved_in_gallery), Toast.LENGTH_SHORT);
                            MediaScannerWrapper mediaScannerWrapper = new MediaScannerWrapper(getApplicationContext(), imageFilePath, "image/jpeg");
                            mediaScannerWrapper.scan();
                        } else {
                            showToastInUiThread(getResources().getString(R.string.image_saving_error), Toast.LENGTH_SHORT);
                        }

                    } else {
                        showToastInUiThread(getResources().getString(R.string.image_saving_error), Toast.LENGTH_SHORT);
                    }


                } catch (Throwable e) {
                    showToastInUiThread(getResources().getString(R.string.image_saving_error), Toast.LENGTH_SHORT);
                    e.printStackTrace();
                } finally {
                    // This runs on every exit from the try, so the cursor is closed and the bitmap
                    // recycled whether saving worked or not.
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (bmp != null && !bmp.isRecycled()) {
                        bmp.recycle();
                    }
                }
            }
        }.start();

    }


    /**
     * Drives one scan in a fixed order: scan connects, the connection callback issues scanFile,
     * and completion disconnects. scanFile is only called from onMediaScannerConnected because the
     * connection must be established first.
     */
    public class MediaScannerWrapper implements MediaScannerConnection.MediaScannerConnectionClient {
        private MediaScannerConnection mConnection;
        private String mPath;
        private String mMimeType;

        public MediaScannerWrapper(Context ctx, String filePath, String mime) {
            mPath = filePath;
            mMimeType = mime;
            mConnection = new MediaScannerConnection(ctx, this);
        }

        public void scan() {
            mConnection.connect();
        }

        public void onMediaScannerConnected() {
            mConnection.scanFile(mPath, mMimeType);
        }

        public void onScanCompleted(String path, Uri uri) {
            mConnection.disconnect();
        }
    }
}
