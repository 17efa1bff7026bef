/*
 * Plays the audio attached to a stored media record, taken from the cache or downloaded first. The
 * first tap on the play button creates a MediaManager and starts playback. play() then puts the
 * manager's own listener on the button, and later taps cycle stop, pause and resume. A handler
 * moves the progress bar forward one step every 100 ms while audio plays. onDestroy stops playback
 * through the same manager, and an optional menu entry opens the conversation that contains the
 * media.
 */
package com.valdedex.pingme;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.common.ContainerItem;
import com.valdedex.pingme.common.ContainerProperty;
import com.valdedex.pingme.common.MediaItem;
import com.valdedex.pingme.common.MessageItem;
import com.valdedex.pingme.common.MessageThreadItem;
import com.valdedex.pingme.network.utils.AudioDownloaderTask;
import com.valdedex.pingme.network.utils.MediaDownloader;
import com.valdedex.pingme.utils.AudioPlayerHelper;
import com.valdedex.pingme.utils.DateHelper;
import com.valdedex.pingme.utils.Logger;
import com.valdedex.pingme.utils.SharedPreferencesHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * Expects the extra media_item_id; if it is missing or equals -1, the activity finishes at once.
 * The extra open_ping adds the open-conversation menu entry.
 */
public class PreviewAudioActivity extends CommonActivity{
	
	/**
	 * Row id of the media record; openPingForMedia also starts its lookup chain from it.
	 */
	private long mediaItemId;
	private boolean openPing;
	private ImageView playButton;
	/**
	 * Set on the first play tap; it stays null if nothing was ever played, which onDestroy checks.
	 */
	private MediaManager mediaManager;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_preview_layout);
		
		try {
			// The tiled background is decorative; any failure while building it is only logged, so
			// the screen still opens.
			Bitmap originalPattern = BitmapFactory.decodeResource(getResources(), R.drawable.bg_pattern);
            BitmapDrawable pattern = new BitmapDrawable(getResources(), originalPattern);
            pattern.setDither(true);
            pattern.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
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
		// The DB helper takes the id as a string; if no row matches, the activity closes.
		final MediaItem media = getDBHelper().getMediaItemWithId(Long.toString(mediaItemId));
		if(media == null){
			finish();
			return;
		}
		// Only media with an external bucket id and a creator id get a fresh last-get timestamp
		// saved.
		if(media != null && media.extBucketId != null && media.extCreatorId != -1){
			media.lastGetDate = DateHelper.getCurrentTimeStamp();
			media.insertOrUpdate();
		}
		setTitleText(R.string.audio);
		playButton=(ImageView)findViewById(R.id.audio_play_button);
		// This listener only handles the first tap, because MediaManager.play swaps in its own
		// listener on the same button.
		playButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getHandler().post(new Runnable() {
					@Override
					public void run() {
						MediaManager localMediaManager = new MediaManager();
						mediaManager = localMediaManager;
						localMediaManager.play(PreviewAudioActivity.this, media);
					}
				});
				
			}
		});
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (openPing) {
			menu.add(Menu.NONE, Menu.FIRST, Menu.NONE,
					getString(R.string.open_ping));
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == Menu.FIRST) {
			openPingForMedia();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onOptionsMenuClosed(Menu menu) {
		// The item is added every time the menu is prepared, so removing it here stops duplicates
		// from piling up when the menu reopens.
		menu.removeItem(Menu.FIRST);
		super.onOptionsMenuClosed(menu);
	}
	
	/**
	 * Follows media, container property, container item, message and thread. It opens the thread
	 * screen for the first property whose chain resolves fully; a null at any link skips that
	 * property.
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
							// If the thread screen can't be started, the loop moves on to the next
							// property. finish only runs after a successful start.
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
	
	@Override
	protected void onDestroy() {
		// Null when play was never tapped, so there is nothing to stop.
		if (mediaManager != null) {
			mediaManager.stopPlaying();
		}
		super.onDestroy();
	}
	
	
	/**
	 * Holds the playback state and the progress ticker for one audio item. A tap in STOP plays
	 * from the cache or downloads first, a tap in PLAY pauses, and a tap in PAUSE resumes.
	 */
	private class MediaManager{
		/**
		 * Message code for one progress tick. play() also uses it as the bar's starting value.
		 */
		private final static int INC_PROGRESS = 1;
		
		private ProgressBar progress;
		/**
		 * Bar maximum, equal to the player's duration divided by 100 so that one bar step matches
		 * one 100 ms tick.
		 */
		private int duration;
		
		/**
		 * Runs when playback ends and is also handed to the downloader. It returns to STOP,
		 * cancels ticks and resets the bar and icon, so the next tap replays from the start.
		 */
		private AudioPlayerHelper.AudioListener audioFinishListener = new AudioPlayerHelper.AudioListener() {
			
			@Override
			public void onContentPlayingFinished() {
				currentState = state.STOP;
				hndlr.removeMessages(INC_PROGRESS);
				if(progress != null){
					progress.setProgress(0);
				}
				if(playButton != null)
					playButton.setImageResource(R.drawable.play_audio_icon);
			}
		};
		// State of play/pause
		private state currentState = state.PLAY;

		/**
		 * Each INC_PROGRESS message adds 1 to the bar and posts itself again after 100 ms. The
		 * ticks go on until removeMessages cancels them, and any other message code stops them and
		 * clears the bar.
		 */
		public Handler hndlr = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// If recieved message is INC_PROGRESS - incrementing current
				// progress
				if (msg.what == INC_PROGRESS) {
					if (null != progress)
						progress.incrementProgressBy(1);
					sendEmptyMessageDelayed(INC_PROGRESS, 100);
				} else {
					// else - stop updating progress
					removeMessages(INC_PROGRESS);
					progress.setProgress(0);
				}
			}
		};
		
		// Starts playing the audio, downloading it first if it isn't cached
		public void play(Context context, final MediaItem mediaItem) {
			// The bar is looked up on every play call, before the listeners below use it.
			progress = (ProgressBar) findViewById(R.id.audio_progress_bar);
			// Replaces the first-tap listener from onCreate, so every later tap goes through the
			// state machine.
			playButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// In STOP, playback restarts from the cached file, or from a download when
					// nothing is cached.
					if (currentState == state.STOP) {
						currentState=state.PLAY;
						playButton.setImageResource(R.drawable.stop_audio_icon);
						final File audioFile = CacheManager.loadMedia(mediaItem.extMediaId);
						if(audioFile != null){
							playButton.setVisibility(View.VISIBLE);
							progress.setVisibility(View.VISIBLE);
							AudioPlayerHelper.getInstance().playContent(audioFile, audioFinishListener);
							// For example, a duration of 5000 gives a max of 50, which the bar
							// reaches after 50 ticks of 100 ms each.
							duration = AudioPlayerHelper.getInstance().duration / 100;
							progress.setMax(duration);
							int currentProgress = progress.getProgress();
							progress.setProgress(currentProgress);
							hndlr.sendEmptyMessage(INC_PROGRESS);
						}else{
							// The controls hide while downloading and the progress dialog shows
							// instead. onLoaded and onFailed both show the controls again.
							playButton.setVisibility(View.GONE);
							progress.setVisibility(View.GONE);
							MediaDownloader audioDownloader = new MediaDownloader();
			            	 showProgress("", false);
			            	 audioDownloader.downloadAudio(mediaItem.extMediaId, null, mediaItem.extBucketId, mediaItem.extCreatorId, audioFinishListener, context, new AudioDownloaderTask.OnLoadListener() {
		 						
		 						@Override
		 						public void onLoaded(File file) {
		 							// Follows the cached path: hide the dialog, show the controls,
		 							// play the file, set the max and start ticking.
		 							hideProgressInUiThread();
		 							playButton.setVisibility(View.VISIBLE);
		 							progress.setVisibility(View.VISIBLE);
		 							AudioPlayerHelper.getInstance().playContent(file, audioFinishListener);
		 							duration = AudioPlayerHelper.getInstance().duration / 100;
		 							progress.setMax(duration);
		 							int currentProgress = progress.getProgress();
		 							progress.setProgress(currentProgress);
		 							hndlr.sendEmptyMessage(INC_PROGRESS);
		 						}
		 						
		 						@Override
		 						public void onFailed() {
		 							hideProgressInUiThread();
		 							showToastInUiThread("Error occured while loading audio", Toast.LENGTH_SHORT);
		 							playButton.setVisibility(View.VISIBLE);
		 							progress.setVisibility(View.VISIBLE);
		 							// stopPlaying sets STOP, so the next tap tries the download
		 							// again.
		 							stopPlaying();
		 							playButton.setImageResource(R.drawable.play_audio_icon);
		 							progress.setProgress(0);
		 						}
		 					});
		            	 
		             }
					} else if (currentState == state.PAUSE) {
						// Resumes the player and restarts the ticks. The bar keeps its value, so
						// progress continues from where it paused.
						currentState=state.PLAY;
						playButton.setImageResource(R.drawable.stop_audio_icon);
						AudioPlayerHelper.getInstance().continuePlaying();
						int currentProgress = progress.getProgress();
						progress.setProgress(currentProgress);
						hndlr.sendEmptyMessage(INC_PROGRESS);
					} else {
						// Pauses the player and stops the ticks without clearing the bar, so a
						// later resume continues from the same spot.
						currentState = state.PAUSE;
						AudioPlayerHelper.getInstance().pausePlaying();
						playButton.setImageResource(R.drawable.play_audio_icon);
						hndlr.removeMessages(INC_PROGRESS);
					}
				}

			});

			// The initial call always starts in PLAY with the stop icon, whatever state came
			// before.
			playButton.setImageResource(R.drawable.stop_audio_icon);
			currentState = state.PLAY;
			
			final File audioFile = CacheManager.loadMedia(mediaItem.extMediaId);
			if(audioFile != null){
				playButton.setVisibility(View.VISIBLE);
				progress.setVisibility(View.VISIBLE);
				AudioPlayerHelper.getInstance().playContent(audioFile, audioFinishListener);
				duration = AudioPlayerHelper.getInstance().duration / 100;
				progress.setMax(duration);
				// The bar starts at 1, the value of INC_PROGRESS, before the first tick is sent.
				progress.setProgress(INC_PROGRESS);
				hndlr.sendEmptyMessage(INC_PROGRESS);
			}else{
				playButton.setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
				MediaDownloader audioDownloader = new MediaDownloader();
            	 showProgress("", false);
            	 // Same download path as the listener's STOP branch, with the same finish listener
            	 // handed on.
            	 audioDownloader.downloadAudio(mediaItem.extMediaId, null, mediaItem.extBucketId, mediaItem.extCreatorId, audioFinishListener, context, new AudioDownloaderTask.OnLoadListener() {
						
						@Override
						public void onLoaded(File file) {
							hideProgressInUiThread();
							playButton.setVisibility(View.VISIBLE);
							progress.setVisibility(View.VISIBLE);
							AudioPlayerHelper.getInstance().playContent(file, audioFinishListener);
							duration = AudioPlayerHelper.getInstance().duration / 100;
							progress.setMax(duration);
							progress.setProgress(INC_PROGRESS);
							hndlr.sendEmptyMessage(INC_PROGRESS);
						}
						
						@Override
						public void onFailed() {
							hideProgressInUiThread();
							showToastInUiThread("Error occured while loading audio", Toast.LENGTH_SHORT);
							playButton.setVisibility(View.VISIBLE);
							progress.setVisibility(View.VISIBLE);
							stopPlaying();
							playButton.setImageResource(R.drawable.play_audio_icon);
							progress.setProgress(0);
						}
					});
            	 
             }
			
		}

		// Stop playing audio and UI updating
		public void stopPlaying() {
			// Also called from onDestroy and on download failure. Removing pending ticks keeps the
			// handler from moving the bar after playback stops.
			currentState = state.STOP;
			hndlr.removeMessages(INC_PROGRESS);
			AudioPlayerHelper.getInstance().stopPlaying();
		}
	}

	/**
	 * The three playback states that MediaManager's tap cycle moves between.
	 */
	private enum state {STOP, PAUSE, PLAY};
}
