/*
 * Records one audio clip into a temporary .3gp file, plays it back, and returns the file path to
 * the calling activity. The record, pause and play buttons move `currentState` between STOP,
 * RECORD, PAUSE and PLAY. `hndlr` is the shared timer: it advances the progress bar once every 100
 * ms and updates the mm:ss labels every tenth tick. During recording it also feeds the input level
 * to the equalizer. Recording is set up in `startRecording`, which tries two recorder
 * configurations in turn, and playback goes through `playAudio`. The path is returned with
 * RESULT_OK from the save button or from the save dialog shown on back.
 */
package com.valdedex.pingme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdedex.pingme.cache.CacheManager;
import com.valdedex.pingme.ui.views.EqualizerView;
import com.valdedex.pingme.ui.views.StateButtonView;
import com.valdedex.pingme.utils.CommonUtils;
import com.valdedex.pingme.utils.Logger;
import com.valdedex.pingme.utils.MultiAudioRecorder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class RecordAudioActivity extends CommonActivity implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    /**
     * Playback and recording state; the click handlers, `onPause`, `onKeyDown` and `onCompletion`
     * all branch on it.
     */
    private enum state {
        STOP, RECORD, PAUSE, PLAY
    }

    private StateButtonView recordButton;
    private StateButtonView playButton;
    private EqualizerView equilizer;
    private StateButtonView pauseButton;
    private ProgressBar progressBar;
    private TextView timeStart;
    private TextView timeEnd;
    private Date startDate;
    private Date endDate;
    /**
     * Formats millisecond counts as elapsed time. Because `onCreate` sets the zone to UTC, Date(0)
     * prints "00:00" and Date(300000) prints "05:00" on every device.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss");
    private long duration;
    private int progressCounter;
    /**
     * Recorder configurations for `startRecording` to try, in order; filled in `onCreate` as
     * {false, true}.
     */
    private boolean[] compress;
    /**
     * Five minutes in milliseconds. It is the recording limit passed to the recorder, and the
     * countdown start for the end label while recording.
     */
    private static final int MAX_AUDIO_TIME = 300000;
    /**
     * Message codes handled by `hndlr`; each one is sent as an empty message.
     */
    private static final int START_PLAY_PROGRESS_BAR = 1;
    private static final int CONTINUE_PLAY_PROGRESS_BAR = 2;
    private static final int START_RECORD_PROGRESS_BAR = 3;
    private static final int INC_PROGRESS = 4;
    private static final int STOP_PROGRESS = 5;
    private static final int UPDATE_TIME = 6;
    private Button saveButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_recorder_layout);
        setTitleText(R.string.record_audio);
        currentState = state.STOP;
        // Without UTC, a zone offset would be added to the elapsed-time values and the labels
        // would show wrong minutes.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        init();
        // Passes the current time, the temp directory and a window of 60*10*1000 = 600000 ms (ten
        // minutes) to the cleanup helper before a new temp name is chosen.
        CommonUtils.deleteFilesInDir(System.currentTimeMillis(),
                CacheManager.getTempDir(), 60 * 10 * 1000);
        // The suffix is the current millis modulo 100, so it lies in 0..99. For example, millis
        // ending in ...1234 gives "tempAudio34.3gp".
        AUDIO_TEMP_FILE_NAME = CacheManager.getTempDir() + "/tempAudio"
                + System.currentTimeMillis() % 100 + ".3gp";
        // Index 0 (false) is tried first; index 1 (true) is tried only if the first attempt fails.
        compress = new boolean[] { false, true };
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends playback or recording so nothing keeps running in the
        // background, and resets the button icons to the idle set.
        if (currentState == state.PLAY || currentState == state.PAUSE) {
            stopAudio();
            currentState = state.STOP;
            pauseButton.setImageDrawable(getResources().getDrawable(R.drawable.pause_button_disabled));
            recordButton.setImageDrawable(getResources().getDrawable(R.drawable.record_button_enabled));
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.play_button_enabled));
        } else if (currentState == state.RECORD) {
            currentState = state.STOP;
            // Cancels the pending progress ticks before the recorder is released.
            hndlr.sendEmptyMessage(STOP_PROGRESS);
            stopRecording();
        }
    }

    private MultiAudioRecorder recorder;
    private MediaPlayer player;

    private state currentState;
    private String AUDIO_TEMP_FILE_NAME;

    /**
     * Binds the views and creates the save button in code, aligned right in the title bar. The
     * save button stays invisible until a recording is stopped.
     */
    private void init() {
        recordButton = (StateButtonView) findViewById(R.id.record_button);
        recordButton.setEnabled(true);
        recordButton.invalidate();
        progressBar = (ProgressBar) findViewById(R.id.audio_progress_bar);
        // Temporary maximum; `startProgressBar` later replaces it with maxValue/100, one unit per
        // 100 ms tick.
        progressBar.setMax(MAX_AUDIO_TIME);
        equilizer = (EqualizerView) findViewById(R.id.equilizer_view);
        equilizer.setOverrideView(getResources().getDrawable(R.drawable.recorder_visual_plate_selected));
        saveButton = new Button(this);
        saveButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.teal_button_selector));
        RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relParams.addRule(RelativeLayout.CENTER_VERTICAL);
        relParams.setMargins(5, 5, 5, 5);
        RelativeLayout title = (RelativeLayout) findViewById(R.id.title_bar);
        title.addView(saveButton, relParams);
        saveButton.setText(R.string.save);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ends any playback before handing the file path back under the "audio_file"
                // extra.
                stopAudio();
                Intent data = new Intent();
                data.putExtra("audio_file", AUDIO_TEMP_FILE_NAME);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        saveButton.setTextColor(Color.WHITE);
        saveButton.setMinimumWidth((int) (60 * PingMeApplication.density));
        saveButton.setVisibility(View.INVISIBLE);
        timeStart = (TextView) findViewById(R.id.start_timer);
        timeEnd = (TextView) findViewById(R.id.finish_timer);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (currentState == state.STOP) {

                    // Visibility changes are posted to the save button's message queue, so they
                    // run on the UI thread after this click returns.
                    saveButton.post(new Runnable() {

                        @Override
                        public void run() {
                            saveButton.setVisibility(View.INVISIBLE);
                        }
                    });
                    startRecord();
                } else if (currentState == state.PAUSE) {
                    // The state is set to STOP first, so `startRecord` can set RECORD only if
                    // recording really starts.
                    currentState = state.STOP;
                    saveButton.post(new Runnable() {

                        @Override
                        public void run() {
                            saveButton.setVisibility(View.INVISIBLE);
                        }
                    });
                    hndlr.sendEmptyMessage(STOP_PROGRESS);
                    stopAudio();
                    startRecord();
                } else if (currentState == state.PLAY) {
                    currentState = state.STOP;
                    hndlr.sendEmptyMessage(STOP_PROGRESS);
                    // The bar is cleared only when playback stops; stopping a recording leaves it
                    // where it was.
                    progressBar.setProgress(0);
                    stopAudio();
                    pauseButton.setImageDrawable(getResources().getDrawable(R.drawable.pause_button_disabled));
                    recordButton.setImageDrawable(getResources().getDrawable(R.drawable.record_button_enabled));
                    playButton.setImageDrawable(getResources().getDrawable(R.drawable.play_button_enabled));
                } else if (currentState == state.RECORD) {
                    currentState = state.STOP;
                    saveButton.post(new Runnable() {

                        @Override
                        public void run() {
                            saveButton.setVisibility(View.VISIBLE);
                        }
                    });
                    hndlr.sendEmptyMessage(STOP_PROGRESS);
                    stopRecording();
                }

            }
        });

        pauseButton = (StateButtonView) findViewById(R.id.pause_button);
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pause acts only during playback; the progress ticks stop and the player keeps
                // its position for a later resume.
                if (currentState == state.PLAY) {
                    currentState = state.PAUSE;
                    hndlr.sendEmptyMessage(STOP_PROGRESS);
                    if (player != null) {
                        player.pause();
                    }
                    pauseButton.setImageDrawable(getResources().getDrawable(R.drawable.pause_button_disabled));
                    recordButton.setImageDrawable(getResources().getDrawable(R.drawable.record_button_enabled));
                    playButton.setImageDrawable(getResources().getDrawable(R.drawable.play_button_enabled));

                }

            }
        });
        playButton = (StateButtonView) findViewById(R.id.play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play does nothing until a recording has succeeded. From STOP it builds a new
                // player through `playAudio`; from PAUSE it resumes the existing one and restarts
                // ticking without resetting the labels.
                if (isRecorded) {
                    if (currentState == state.STOP) {
                        if (playAudio()) {
                            currentState = state.PLAY;
                            playButton.setImageDrawable(getResources().getDrawable(R.drawable.play_button_disabled));
                            pauseButton.setImageDrawable(getResources().getDrawable(R.drawable.pause_button_enabled));
                            recordButton.setImageDrawable(getResources().getDrawable(R.drawable.stop_button_enabled));
                        }
                    } else if (currentState == state.PAUSE) {
                        currentState = state.PLAY;
                        // CONTINUE keeps `startDate` and `endDate` as they are, so the labels
                        // carry on from where the pause left them.
                        hndlr.sendEmptyMessage(CONTINUE_PLAY_PROGRESS_BAR);
                        if (player != null) {
                            player.start();
                        }
                        recordButton.setImageDrawable(getResources().getDrawable(R.drawable.stop_button_enabled));
                        pauseButton.setImageDrawable(getResources().getDrawable(R.drawable.pause_button_enabled));
                        playButton.setImageDrawable(getResources().getDrawable(R.drawable.play_button_disabled));
                    }
                }

            }
        });
    }

    /**
     * Timer driven by delayed self-messages. Each handler that schedules INC_PROGRESS first
     * removes any pending one, so at most one tick is queued at a time.
     */
    private Handler hndlr = new Handler() {

        // Smoothed equalizer level: it jumps up to a louder reading at once and falls by a tenth
        // of itself per tick when the input is quieter.
        private int lastAmp;

        public void handleMessage(android.os.Message msg) {
            if (msg.what == START_PLAY_PROGRESS_BAR) {
                startDate = new Date(0);
                // `duration` was set by `startProgressBar` from the length of the media, so the
                // end label starts at the full clip length.
                endDate = new Date(duration);
                progressBar.setProgress(0);
                timeStart.setText(dateFormat.format(startDate));
                timeEnd.setText(dateFormat.format(endDate));
                hndlr.removeMessages(INC_PROGRESS);
                // 1000 / 10 = 100 ms between ticks, matching the maxValue/100 scale of the bar.
                hndlr.sendEmptyMessageDelayed(INC_PROGRESS, 1000 / 10);
            } else if (msg.what == CONTINUE_PLAY_PROGRESS_BAR) {
                hndlr.removeMessages(INC_PROGRESS);
                hndlr.sendEmptyMessageDelayed(INC_PROGRESS, 1000 / 10);
                timeStart.setText(dateFormat.format(startDate));
                timeEnd.setText(dateFormat.format(endDate));
            } else if (msg.what == START_RECORD_PROGRESS_BAR) {
                progressBar.setProgress(0);
                startDate = new Date(0);
                endDate = new Date(MAX_AUDIO_TIME);
                timeStart.setText(dateFormat.format(startDate));
                timeEnd.setText(dateFormat.format(endDate));
                hndlr.removeMessages(INC_PROGRESS);
                hndlr.sendEmptyMessageDelayed(INC_PROGRESS, 1000 / 10);
            } else if (msg.what == INC_PROGRESS) {
                // Each tick adds one bar unit. Every tenth tick (about one second) triggers
                // UPDATE_TIME and the counter goes back to zero.
                progressBar.incrementProgressBy(1);
                progressCounter++;
                if (progressCounter == 10) {
                    progressCounter = 0;
                    hndlr.sendEmptyMessage(UPDATE_TIME);
                }
                if (currentState == state.RECORD && recorder != null) {
                    // Example: with lastAmp 500, a reading of 200 lowers lastAmp to 450, while a
                    // reading of 600 raises it straight to 600.
                    int recAmp = recorder.getMaxAmplitude() / 30;
                    if (recAmp < lastAmp) {
                        lastAmp -= lastAmp / 10;
                    } else {
                        lastAmp = recAmp;
                    }
                    equilizer.setProgress(lastAmp);
                }
                hndlr.removeMessages(INC_PROGRESS);
                hndlr.sendEmptyMessageDelayed(INC_PROGRESS, 1000 / 10);
            } else if (msg.what == UPDATE_TIME) {
                // The start label moves forward one second and the end label moves back one
                // second. In playback the start value stops below `duration`: with duration 4500
                // and val 3000 it becomes 4000, then stays at 4000 because 5000 is not below 4500.
                // While recording it stops below MAX_AUDIO_TIME instead.
                long val = startDate.getTime();
                if (val + 1000 < MAX_AUDIO_TIME) {
                    if (currentState != state.RECORD) {
                        if (val + 1000 < duration) {
                            val += 1000;
                        }
                    } else {
                        val += 1000;
                    }
                }
                startDate.setTime(val);
                val = endDate.getTime();
                val -= 1000;
                // Once the countdown would go negative, it is clamped to 0 and further ticks are
                // cancelled.
                if (val < 0) {
                    val = 0;
                    hndlr.removeMessages(INC_PROGRESS);
                }
                endDate.setTime(val);
                timeStart.setText(dateFormat.format(startDate));
                timeEnd.setText(dateFormat.format(endDate));
            } else if (msg.what == STOP_PROGRESS) {
                hndlr.removeMessages(INC_PROGRESS);
                // The equalizer is cleared here only while still in RECORD; the stop paths set
                // STOP first and clear it in `stopRecording`.
                if (currentState == state.RECORD && recorder != null) {
                    equilizer.setProgress(0);
                }
            }

        };
    };

    /**
     * Makes at most two attempts, one per entry of `compress`. Each attempt gets a recorder,
     * recreates the temp file, sets the output path and 300000 ms limit, prepares, rejects an
     * ERROR state, starts, and begins the progress display. A null recorder, an ERROR state or any
     * Throwable moves on to the next attempt. An IOException while creating the file returns false
     * at once.
     */
    @SuppressWarnings("deprecation")
    public boolean startRecording(int codec) {
        boolean result = false;
        for (int i = 0; i < 2; i++) {
            try {
                // Set true before each attempt and cleared on every failure path, so it stays true
                // only when a recorder has started.
                isRecorded = true;
                recorder = MultiAudioRecorder.getInstanse(compress[i]);
                if (recorder == null) {
                    isRecorded = false;
                    continue;
                }
                // Deleting and recreating the file leaves the recorder an empty file at the same
                // path.
                File tempFile = new File(AUDIO_TEMP_FILE_NAME);
                if (tempFile.exists()) {
                    try {
                        tempFile.delete();
                        tempFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        isRecorded = false;
                        return result;
                    }
                } else {
                    try {
                        tempFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        isRecorded = false;
                        return result;
                    }
                }
                recorder.setOutputFile(AUDIO_TEMP_FILE_NAME);
                recorder.setMaxDuration(MAX_AUDIO_TIME);
                recorder.prepare();
                if (recorder.getState() == MultiAudioRecorder.State.ERROR) {
                    isRecorded = false;
                    continue;
                }
                recorder.start();
                startProgressBar(MAX_AUDIO_TIME, true);
                return true;
            } catch (Throwable e) {
                Logger.error(this, "" + e.getMessage());
                isRecorded = false;
                e.printStackTrace();
                continue;
            }
        }
        // Reached only after both attempts failed, so `isRecorded` is false here.
        return isRecorded;
    }

    /**
     * Scales the bar to 100 ms units: 300000 becomes a max of 3000. `maxValue` is also stored in
     * `duration` for the time labels.
     */
    private void startProgressBar(int maxValue, boolean recording) {
        progressBar.setMax(maxValue / 100);
        duration = maxValue;
        if (recording) {
            hndlr.sendEmptyMessage(START_RECORD_PROGRESS_BAR);
        } else {
            hndlr.sendEmptyMessage(START_PLAY_PROGRESS_BAR);
        }

    }

    /**
     * Does nothing when no recorder was created. Otherwise it stops and releases the recorder,
     * then restores the idle icons with play enabled.
     */
    public void stopRecording() {
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            equilizer.setProgress(0);
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.play_button_enabled));
            recordButton.setImageDrawable(getResources().getDrawable(R.drawable.record_button_enabled));
        }
    }

    /**
     * True once a recording has started. It gates the play button and the save dialog on back.
     */
    private boolean isRecorded;

    /**
     * Builds a new MediaPlayer on each call, opens the temp file and prepares synchronously from
     * its descriptor. It records the clip length in `duration` for the progress labels. It returns
     * true unless something threw; in that case the player is released, a toast is shown and false
     * is returned.
     */
    public boolean playAudio() {
        boolean result = false;
        try {
            player = new MediaPlayer();
            player.setOnCompletionListener(this);
            File file = new File(AUDIO_TEMP_FILE_NAME);
            FileInputStream fis = new FileInputStream(file);
            FileDescriptor fd = fis.getFD();
            if (file.exists()) {
                player.setDataSource(fd);
                player.prepare();
                // `getDuration` gives milliseconds, the unit the handler's time labels use.
                duration = player.getDuration();
                player.setOnPreparedListener(this);
            }
            // The player has been given and prepared from the descriptor by this point, so the
            // stream is closed here.
            fis.close();
            result = true;
        } catch (Throwable e) {
            Logger.error(this, "" + e.getMessage());
            if (player != null) {
                player.release();
            }
            showToast("Error in playing audio", Toast.LENGTH_SHORT);
        }
        return result;
    }

    /**
     * Cancels progress ticks and releases the current player, if there is one.
     */
    public void stopAudio() {
        hndlr.sendEmptyMessage(STOP_PROGRESS);
        if (player != null) {
            player.release();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (currentState == state.PLAY) {
                stopAudio();
            } else if (currentState == state.RECORD) {
                currentState = state.STOP;
                hndlr.sendEmptyMessage(STOP_PROGRESS);
                stopRecording();
            }
            finishActivity();
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }

    /**
     * With a recording present, it asks whether to save. OK returns the path with RESULT_OK.
     * Cancel deletes the temp file and returns RESULT_CANCELED. Without a recording it just
     * finishes.
     */
    private void finishActivity() {
        if (isRecorded) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage("    Save audio ?   ");
            dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent data = new Intent();
                    data.putExtra("audio_file", AUDIO_TEMP_FILE_NAME);
                    setResult(RESULT_OK, data);
                    finish();
                    dialog.dismiss();
                }
            });
            dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    File file = new File(AUDIO_TEMP_FILE_NAME);
                    if (file.exists()) {
                        file.delete();
                    }
                    setResult(RESULT_CANCELED, null);
                    finish();
                    dialog.dismiss();
                }
            });
            dialog.create();
            dialog.show();
        } else {
            finish();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void handleMessageActivity(Message msg) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        currentState = state.STOP;
        hndlr.removeMessages(INC_PROGRESS);
        progressBar.setProgress(progressBar.getMax());
        if (player != null) {
            player.release();
        }
        playButton.setImageDrawable(getResources().getDrawable(R.drawable.play_button_enabled));
        pauseButton.setImageDrawable(getResources().getDrawable(R.drawable.pause_button_disabled));
        recordButton.setImageDrawable(getResources().getDrawable(R.drawable.record_button_enabled));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        player.start();
        startProgressBar(mp.getDuration(), false);
    }

    /**
     * The codec list has one entry, so there is exactly one call to `startRecording`. On failure a
     * toast is shown and the state stays as the caller left it; on success the state becomes
     * RECORD and only the stop icon is active.
     */
    protected void startRecord() {
        int[] codecArray = new int[] { 3 };
        for (int codec : codecArray) {
            boolean canRecord = startRecording(codec);
            if (!canRecord) {
                showToast("Error in recording audio", Toast.LENGTH_SHORT);
                hndlr.sendEmptyMessage(STOP_PROGRESS);
            } else {
                currentState = state.RECORD;
                recordButton.setImageDrawable(getResources().getDrawable(R.drawable.stop_button_enabled));
                pauseButton.setImageDrawable(getResources().getDrawable(R.drawable.pause_button_disabled));
                playButton.setImageDrawable(getResources().getDrawable(R.drawable.play_button_disabled));
                break;
            }
        }
    }
}
