/*
 * Plays a video file in a full-screen view, lets the user copy it into the device's video gallery,
 * and can open the conversation the video belongs to. onCreate posts message 102, so startPlay
 * runs from the activity handler after creation finishes. startPlay finds the file either through
 * database rows (container item, message, media item) or from a raw file path, then plays it,
 * starts a download or fetches the message media. The handler codes are 100 and 103 (show an error
 * and close), 101 (play the cached file) and 102 (start). playVideoFile sets videoPath, and the
 * options menu and saveVideo both depend on it.
 */
package com.valdedex.pingme;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;

import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.common.ContainerItem;
import com.valdedex.pingme.common.ContainerProperty;
import com.valdedex.pingme.common.MediaItem;
import com.valdedex.pingme.common.MessageItem;
import com.valdedex.pingme.common.MessageThreadItem;
import com.valdedex.pingme.network.GetMediaAsynkTask;
import com.valdedex.pingme.network.utils.MediaDownloader;
import com.valdedex.pingme.ui.views.FDVideoView;
import com.valdedex.pingme.utils.DateHelper;
import com.valdedex.pingme.utils.Logger;
import com.valdedex.pingme.utils.SharedPreferencesHelper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class PreviewVideoActivity extends CommonActivity {

	/**
	 * Looked up again in case 101, because setContentView there inflates a new view tree and the
	 * old reference would point at a detached view.
	 */
	private FDVideoView videoView;
	/**
	 * Kept open while the view plays from its descriptor. It is closed before being replaced in
	 * initPlaying and again in onDestroy.
	 */
	private FileInputStream fis;

	/**
	 * Null until playVideoFile runs. While null, the menu shows a toast instead of items and
	 * saveVideo refuses to copy.
	 */
	private String videoPath;

	private String previewPath;
	/**
	 * Read from the "open_ping" extra, which defaults to false when absent. When true, menu item 2
	 * is added.
	 */
	private boolean openPing;

	@Override
	protected void handleMessageActivity(Message msg) {
		switch (msg.what) {
		case 101:
			// A 101 message without a payload is treated as a failure and sent on as message 100.
			if (msg.obj == null) {
				getHandler().sendEmptyMessage(100);
				break;
			}
			hideProgress();
			setContentView(R.layout.video_layout);
			// call this methods after set new content view.
			videoView = (FDVideoView) findViewById(R.id.recorder_preview);
			findViewById(R.id.begin_button).setVisibility(View.GONE);
			findViewById(R.id.preview_button).setVisibility(View.GONE);
			findViewById(R.id.save_button).setVisibility(View.GONE);
			String mediaFileId = mediaItem.extMediaId;
			if (mediaFileId.startsWith("http")) {
				mediaFileId = mediaFileId.replace("http:/", "");
			}
			File file = new File(CacheManager.getMediaDir() + File.separator
					+ mediaFileId);
			if (file.exists()) {
				playVideoFile(file);
			} else {
				showToast(
						getResources().getString(
								R.string.video_error_loading),
						Toast.LENGTH_LONG);
				finish();
			}

			break;
		case 103:
			showToast(
					getResources().getString(
							R.string.video_error_loading),
					Toast.LENGTH_LONG);
			finish();
			break;
		case 102: {
			hideProgress();
			startPlay();
			break;
		}
		case 100:{
			showToast(
					getResources().getString(
							R.string.video_error_loading),
					Toast.LENGTH_LONG);
			finish();
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_layout);
		if(getIntent() != null && getIntent().getExtras() != null){
			openPing = getIntent().getExtras().getBoolean("open_ping");
		}
		videoView = (FDVideoView) findViewById(R.id.recorder_preview);
		findViewById(R.id.begin_button).setVisibility(View.GONE);
		findViewById(R.id.preview_button).setVisibility(View.GONE);
		findViewById(R.id.save_button).setVisibility(View.GONE);
		// Posting rather than calling directly lets startPlay run on the handler after onCreate
		// has returned.
		getHandler().sendEmptyMessage(102);
	}

	@Override
	public void onBackPressed() {
		// Back always reports RESULT_OK, whether or not anything was played or saved.
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * The media row being shown. It stays null when the video comes from the file_path extra, and
	 * it is read by case 101 and openPingForMedia.
	 */
	private MediaItem mediaItem;

	private void startPlay() {
		String filePath = null;
		Intent intent = getIntent();
		if (intent == null) {
			finish();
			return;
		}
		Bundle bundle = intent.getExtras();
		if (bundle == null || videoView == null) {
			finish();
			return;
		}
		File file;
		// -1 means no container item, which selects the file_path branch below.
		long containerItemId = intent.getLongExtra(
				"container_item_id", -1);
		mediaItem = null;
		if (containerItemId != -1) {
			ContainerItem containerItem = getDBHelper()
					.getContainerItemWithId(containerItemId);
			if (containerItem == null) {
				finish();
				return;
			}
			// When the message row is missing, the video counts as incoming, so it skips the
			// download of the original and moves on to converted_video.
			boolean incoming = true;
			MessageItem messageItem = getDBHelper().getMessageItemWithId(
					containerItem.messageItemId);
			if (messageItem != null) {
				incoming = messageItem.incoming;
			}
			ContainerProperty propertyCommon = containerItem
					.getProperty("video");
			ContainerProperty propertyVideo;
			if (propertyCommon != null) {
				mediaItem = getDBHelper().getMediaItemWithId(
						Long.toString(propertyCommon.mediaItemId));
				if (mediaItem == null) {
					finish();
					return;
				}
				// The last-access timestamp is refreshed and saved only when the bucket and
				// creator are known.
				if (mediaItem != null
						&& mediaItem.extBucketId != null
						&& mediaItem.extCreatorId != -1) {
					mediaItem.lastGetDate = DateHelper.getCurrentTimeStamp();
					mediaItem.insertOrUpdate();
				}
				String mediaFileId = mediaItem.extMediaId;
				if (mediaFileId.startsWith("http:/")) {
					mediaFileId = mediaFileId.replace("http:/", "");
				}
				file = new File(CacheManager.getMediaDir() + File.separator
						+ mediaFileId);
				// A cached original file is played at once and nothing else is checked.
				if (file.exists()) {
					playVideoFile(file);
					return;
				}
				// A video that is not incoming and not cached is downloaded as the original. An
				// incoming video falls through and uses the converted copy instead.
				if (!incoming) {
					showProgress("", true);
					MediaDownloader mediaDownloader = new MediaDownloader();
					mediaDownloader.downloadVideo(mediaItem.extMediaId,
							mediaItem.extBucketId, mediaItem.extCreatorId,
							this, null);
					return;
				}
			}
			propertyVideo = containerItem
					.getProperty("converted_video");
			// With no converted property, the message's media is fetched by the async task while
			// the progress indicator shows.
			if (propertyVideo == null) {
				showProgress("", true);
				GetMediaAsynkTask
						.executeForMessage(this, containerItem.messageItemId);
				return;
			} else {
				mediaItem = getDBHelper().getMediaItemWithId(
						Long.toString(propertyVideo.mediaItemId));
				if (mediaItem == null) {
					finish();
					return;
				}
				if (mediaItem != null
						&& mediaItem.extBucketId != null
						&& mediaItem.extCreatorId != -1) {
					mediaItem.lastGetDate = DateHelper.getCurrentTimeStamp();
					mediaItem.insertOrUpdate();
				}
				String mediaFileId = mediaItem.extMediaId;
				if (mediaFileId.startsWith("http:/")) {
					mediaFileId = mediaFileId.replace("http:/", "");
				}
				file = new File(CacheManager.getMediaDir() + File.separator
						+ mediaFileId);
			}
		} else {
			filePath = getIntent().getStringExtra(
					"file_path");
			if (bundle == null || videoView == null) {
				finish();
				return;
			}
			file = new File(filePath);
		}
		// A missing file from the file_path branch closes the screen. A missing converted file,
		// where mediaItem is set, is downloaded instead.
		if (!file.exists()) {
			if (mediaItem == null) {
				finish();
			} else {
				showProgress("", true);
				MediaDownloader mediaDownloader = new MediaDownloader();
				mediaDownloader.downloadVideo(mediaItem.extMediaId,
						mediaItem.extBucketId, mediaItem.extCreatorId, this,
						null);
			}
		} else {
			playVideoFile(file);
		}
	}

	private void playVideoFile(File file) {
		// Must be set before initPlaying, which builds its File from videoPath.
		videoPath = file.getAbsolutePath();
		mediaController = new MediaController(this);
		videoView.setMediaController(mediaController);
		mediaController.setVisibility(View.VISIBLE);
		// initPlaying may call finish(). This method still continues and calls start().
		initPlaying();
		if(videoView != null){
			videoView.start();
		}
	}

	private MediaController mediaController;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The items are added each time the menu is prepared. Id 1 saves and id 2 opens the
		// conversation, and onOptionsMenuClosed removes both again.
		if (videoPath != null) {
			menu.add(0, 1, 0, getResources().getString(R.string.save));
			if(openPing){
				menu.add(0, 2, 0, getString(R.string.open_ping));
			}
		} else {
			showToast(getString(R.string.video_not_loaded), Toast.LENGTH_SHORT);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			saveVideo();
		}else if (item.getItemId() == 2) {
			openPingForMedia();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Starts the thread screen for the first property that resolves through container item, message
	 * and thread.
	 */
	private void openPingForMedia() {
		ArrayList<ContainerProperty> properties = getDBHelper().getContainerPropertyWithMediaItemId(mediaItem._id);
		if(properties != null){
			for(ContainerProperty property : properties){
				ContainerItem containerItem = getDBHelper().getContainerItemWithId(property.containerItemId);
				if(containerItem != null){
					MessageItem msgItem = getDBHelper().getMessageItemWithId(containerItem.messageItemId);
					if(msgItem != null){
						MessageThreadItem msgThread = getDBHelper().getMessageThreadItemWithMessageId(msgItem._id);
						if(msgThread != null){
							Intent messageThreadIntent = new Intent(PreviewVideoActivity.this, MessageThreadActivity.class);
							// The stored last message id is reset to -1 before the thread screen
							// opens.
							SharedPreferencesHelper.getInstance(getApplicationContext()).putPreference("last_msg_id", -1);
							messageThreadIntent.putExtra("message_thread_id", msgThread._id);
							// If no activity can handle the intent, the loop goes on to the next
							// matching property. If none succeed, the screen stays open.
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
	public void onOptionsMenuClosed(Menu menu) {
		// Removing both ids stops the next onPrepareOptionsMenu from adding the same items twice.
		menu.removeItem(1);
		menu.removeItem(2);
		super.onOptionsMenuClosed(menu);
	}

	private void saveVideo() {
		// The copy and content resolver calls run on a separate thread. Results reach the user
		// through showToastInUiThread.
		new Thread() {
			@Override
			public void run() {
				if (videoPath == null) {
					showToastInUiThread(
							getResources()
									.getString(R.string.video_not_loaded),
							Toast.LENGTH_SHORT);
					return;
				} else if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					showToastInUiThread(
							getResources().getString(
									R.string.please_insert_sd_card),
							Toast.LENGTH_SHORT);
					return;
				}
				File file = new File(videoPath);
				
				// The name is "PingMe_video_" followed by the current milliseconds, so each save
				// gets its own title.
				String videoName = "PingMe_video_" + System.currentTimeMillis();
				
				InputStream inputStream = null;
				OutputStream outputStream = null;
				try {
					ContentValues v = new ContentValues();
					v.put(MediaStore.Video.Media.TITLE, videoName);
					// Inserting only the title creates an empty gallery row. Its URI is then
					// opened as the target of the copy.
					Uri entityUri = PreviewVideoActivity.this.getContentResolver().insert(
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
					try {
						inputStream = new FileInputStream(file);
						outputStream = getContentResolver().openOutputStream(
								entityUri);
						// Copies in 4096-byte chunks until read returns -1 at end of file.
						byte[] buffer = new byte[4096]; // tweaking this number
														// may increase
														// performance
						int len = 0;
						while ((len = inputStream.read(buffer)) != -1) {
							outputStream.write(buffer, 0, len);
						}
						outputStream.flush();
					} catch (Exception e) {
						// If the copy fails, the half-filled gallery row is deleted so no empty
						// entry is left behind.
						if (entityUri != null) {
							getContentResolver().delete(entityUri, null, null);
						}
						showToastInUiThread(
								getResources().getString(
										R.string.video_saving_error),
								Toast.LENGTH_SHORT);
						return;
					} finally {
						// Any exception from close() here is caught by the outer Throwable handler
						// and shown as a saving error.
						if (outputStream != null) {
							outputStream.close();
						}
						if (inputStream != null) {
							inputStream.close();
						}
					}
					// The DATA column gives the path the media store chose on disk, which the
					// scanner needs.
					Cursor c = getContentResolver().query(entityUri, null, null,
							null, null);
					if (c != null) {
						c.moveToFirst();
						int column_index = c
								.getColumnIndex(MediaStore.MediaColumns.DATA);
						String imagePath = c.getString(column_index);
						c.close();
						// Scanning that path as video/mp4 makes the media scanner index the new
						// file.
						new MediaScannerWrapper(
								PingMeApplication.getApplication().getApplicationContext(), imagePath, "video/mp4")
								.scan();
						showToastInUiThread(
								getResources().getString(
										R.string.video_saved_in_gallery),
								Toast.LENGTH_SHORT);
					} else {
						showToastInUiThread(
								getResources().getString(
										R.string.video_saving_error),
								Toast.LENGTH_SHORT);
					}
				} catch (Throwable e) {
					showToastInUiThread(
							getResources().getString(
									R.string.video_saving_error),
							Toast.LENGTH_SHORT);
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopPlaying();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (fis != null) {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens the file at videoPath and passes its descriptor to the view. The stream is kept in fis
	 * rather than closed, because closing it would invalidate the descriptor during playback. An
	 * IOException, or a descriptor that is not valid, closes the screen.
	 */
	private void initPlaying() {
		File file = new File(videoPath);
		if (!file.exists()) {
			finish();
		} else {
			FileDescriptor fd = null;
			try {
				if (fis != null)
					fis.close();
				fis = new FileInputStream(file);
				fd = fis.getFD();
				fd.sync();
			} catch (IOException e) {
				e.printStackTrace();
				finish();
				return;
			}

			if (fd != null && fd.valid()) {
				videoView.setVideoFD(fd);
			} else {
				finish();
			}
		}
	}

	private void stopPlaying() {
		// Runs on every pause, so playback stops whenever the activity leaves the foreground.
		videoView.stopPlayback();
	}

	/**
	 * Calling scan() connects to the scanner. The connected callback then scans the one path, and
	 * the completion callback disconnects.
	 */
	public class MediaScannerWrapper implements
			MediaScannerConnection.MediaScannerConnectionClient {
		private MediaScannerConnection mConnection;
		private String mPath;
		private String mMimeType;

		public MediaScannerWrapper(Context ctx, String filePath,
				String mimeType) {
			mPath = filePath;
			mMimeType = mimeType;
			mConnection = new MediaScannerConnection(ctx, this);
		}

		public void scan() {
			mConnection.connect();
		}

		@Override
		public void onMediaScannerConnected() {
			mConnection.scanFile(mPath, mMimeType);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			Logger.info(this, "media file completed");
			if (mConnection != null)
				mConnection.disconnect();
		}

	}

}
