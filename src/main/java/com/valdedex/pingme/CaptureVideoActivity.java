/*
 * Records one video of up to 60 seconds from the device camera and hands its file path back to the
 * caller as the activity result. onResume opens the camera and registers the activity as the
 * preview surface's callback, and those callbacks attach and start the camera preview. The record
 * button drives a three-state machine: beginRecording builds a MediaRecorder on the unlocked
 * camera and starts a once-per-second countdown on hndlr, while stopRecording cancels the
 * countdown and releases the recorder. A take ends by button, back-key dialog, recorder info or
 * error, and VideoManager.getSaveFileName() supplies the path both for writing and for returning.
 */
package com.valdedex.pingme;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.valdedex.pingme.ui.views.FDVideoView;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class CaptureVideoActivity extends CommonActivity implements
        SurfaceHolder.Callback, MediaRecorder.OnInfoListener,
        MediaRecorder.OnErrorListener {

    /**
     * Milliseconds handed to setMaxDuration; 60000 ms is the same 60 seconds the countdown starts
     * from.
     */
    public static final int MAX_VIDEO_DURATION = 60000;
    private Camera camera;
    private SurfaceHolder holder;
    private MediaRecorder recorder;

    private FDVideoView videoView;

    private ImageButton recordingButton;

    private Button previewButton;
    private Button saveButton;

    /**
     * NONE before any take and STOP after one both make the record button start a take; RECORD
     * makes it stop.
     */
    private Type current = Type.NONE;

    /**
     * Seconds left in the take, shown by the timer view; reset to 60 when a take begins and set to
     * 0 when the countdown is cancelled.
     */
    private int currentTime = 60;

    protected static final int UPDATE_TIME = 0;

    private enum Type {
        NONE,
        RECORD,
        STOP
    }

    /**
     * Each UPDATE_TIME message counts down one second and schedules the next while the count stays
     * at or above 0, so from 60 the view shows 59 down to 00 and the chain ends on the tick that
     * reaches -1.
     */
    private Handler hndlr = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_TIME:
                    {
                        currentTime--;
                        if (currentTime >= 0) {
                            hndlr.sendEmptyMessageDelayed(UPDATE_TIME, 1000);
                            TextView timerTv = (TextView) findViewById(R.id.timer);
                            if (timerTv != null) {
                                // Pads to two digits: 7 gives "00:07", 42 gives "00:42".
                                timerTv.setText("00:" + ((currentTime < 10) ? "0" + currentTime : currentTime));
                            }
                        }
                    }
                break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_layout);
        videoView = (FDVideoView) findViewById(R.id.recorder_preview);
        recordingButton = (ImageButton) findViewById(R.id.begin_button);
        previewButton = (Button) findViewById(R.id.preview_button);
        // Preview and save stay hidden until a take has been stopped.
        previewButton.setVisibility(View.GONE);
        saveButton = (Button) findViewById(R.id.save_button);
        saveButton.setVisibility(View.GONE);
        findViewById(R.id.timer).setVisibility(View.VISIBLE);
        // Keeps the display on during a take, which can run a full minute without touch input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is opened on every resume because onPause releases it; when it cannot be
        // opened the caller gets RESULT_CANCELED.
        if (!initCamera()) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A take in progress is stopped, so its file is complete. The recorder holds the unlocked
        // camera, so it is released before the camera itself.
        if (current == Type.RECORD) {
            stopRecording();
        }
        releaseRecorder();
        releaseCamera();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == SAVE_VIDEO_DIALOG) {
            // Stops the countdown and the take before asking, so the file is complete whichever
            // button is pressed; stopRecording only touches the recorder when one exists.
            if (hndlr.hasMessages(UPDATE_TIME)) {
                currentTime = 0;
                hndlr.removeMessages(UPDATE_TIME);
            }
            stopRecording();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.save_video));
            // OK returns the recorded path under "video_path", the same result save(true) gives.
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            Intent resultVideo = new Intent();
                            resultVideo.putExtra("video_path", VideoManager.getSaveFileName());
                            setResult(RESULT_OK, resultVideo);
                            finish();
                        }
                    });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });
            Dialog dialog = builder.create();
            dialog.show();
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the preview screen shows preview and save again whatever the result code.
        if (requestCode == ActivityRequests.PREVIEW_CAPTURED_VIDEO) {
            previewButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private boolean initCamera() {
        boolean res = false;
        try {
            // Any failure here, including one thrown from initHolder, is caught and turns into a
            // toast and a false result.
            camera = Camera.open();
            initHolder();
            res = true;
        } catch (Exception e) {
            e.printStackTrace();
            showToast(getResources().getString(R.string.init_camera_error), Toast.LENGTH_SHORT);
        }
        return res;
    }

    private void initHolder() {
        // Takes the camera back for this process before its preview is attached; the holder
        // callbacks then set and start the preview once the surface exists.
        camera.lock();
        videoView = (FDVideoView) findViewById(R.id.recorder_preview);
        holder = videoView.getHolder();
        holder.addCallback(this);
        // Push-buffer surfaces are what older Android releases need for a camera preview.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Dispatches clicks by view id for the save, preview and record buttons.
     */
    public void doButton(View view) {
        switch (view.getId()) {
            case R.id.save_button:
                save(true);
            break;
            case R.id.preview_button:
                preview();
            break;
            case R.id.begin_button:
                if (current == Type.NONE || current == Type.STOP) {
                    beginRecording();
                } else if (current == Type.RECORD) {
                    stopRecording();
                    // After the recorder is released, the camera is relocked and its preview
                    // restarted a second later; the null check covers a camera released by onPause
                    // in the meantime.
                    getHandler().postDelayed(new Runnable() {
                        public void run() {
                            if (camera != null) {
                                camera.lock();
                                camera.startPreview();
                            }
                        }
                    }, 1000);
                    previewButton.setVisibility(View.VISIBLE);
                    saveButton.setVisibility(View.VISIBLE);
                }
            break;
            default:
            break;
        }
    }

    private void preview() {
        // Same file path, under the key "file_path"; the request code lets onActivityResult
        // recognise the return.
        Intent resultVideo = new Intent(this, PreviewVideoActivity.class);
        resultVideo.putExtra("file_path", VideoManager.getSaveFileName());
        startActivityForResult(resultVideo, ActivityRequests.PREVIEW_CAPTURED_VIDEO);
    }

    private void initRecorder() {
        // A recorder is built only when none exists; stopRecording releases it, so every take gets
        // a fresh one.
        if (recorder == null) {
            File outFile = new File(VideoManager.getSaveFileName());
            // Removes the previous take so the new recording does not start from an old file.
            if (outFile.exists()) {
                outFile.delete();
            }
            try {
                // MediaRecorder can only use the camera once its preview is stopped and it is
                // unlocked from this process.
                camera.stopPreview();
                camera.unlock();
                recorder = new MediaRecorder();
                recorder.setCamera(camera);
                // Sources are set before any format or encoder, as MediaRecorder requires.
                recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
                recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
                // API levels 11 and up take the 480p camcorder profile; 8 to 10 size the video
                // from the preview sizes; 7 and below use fixed H.263 and AMR-NB at 480x320 and 15
                // frames per second.
                if (android.os.Build.VERSION.SDK_INT > 7) {
                    if (android.os.Build.VERSION.SDK_INT > 10) {
                        recorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_480P));
                    } else {
                        Camera.Parameters p = camera.getParameters();
                        final List<Size> listSize = p.getSupportedPreviewSizes();
                        // take the largest supported preview size that is at most 640 wide
                        Size mPreviewSize = null;
                        int padding = 640;
                        if (listSize != null && listSize.size() > 0) {
                            // Keeps the last size no wider than 640 and stops at the first wider
                            // size after one was found; for the list 176x144, 320x240, 640x480,
                            // 800x600 it ends on 640x480.
                            for (Size size : listSize) {
                                if (size.width > padding) {
                                    if (mPreviewSize != null) {
                                        break;
                                    }
                                } else {
                                    mPreviewSize = size;
                                }
                            }
                        }
                        // Used when no size fit or the chosen one has a zero dimension.
                        int width = 640;
                        int height = 480;
                        if (mPreviewSize != null) {
                            if (mPreviewSize.width > 0 && mPreviewSize.height > 0) {
                                width = mPreviewSize.width;
                                height = mPreviewSize.height;
                            }
                        }
                        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
                        recorder.setVideoSize(width, height);
                        recorder.setVideoFrameRate(30);
                    }
                } else {
                    recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H263);
                    recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    recorder.setVideoSize(480, 320);
                    recorder.setVideoFrameRate(15);
                }
                recorder.setOutputFile(VideoManager.getSaveFileName());
                // Reaching the cap makes the recorder report
                // MEDIA_RECORDER_INFO_MAX_DURATION_REACHED to onInfo.
                recorder.setMaxDuration(MAX_VIDEO_DURATION);
                recorder.setPreviewDisplay(holder.getSurface());
                // prepare must follow all configuration and come before start.
                recorder.prepare();
                recordingButton.setEnabled(true);
            } catch (Exception e) {
                showToast(getResources().getString(R.string.init_camera_error), Toast.LENGTH_SHORT);
                setResult(RESULT_CANCELED);
                finish();
                e.printStackTrace();
                releaseRecorder();
            }
        }
    }

    private void beginRecording() {
        // State changes before initRecorder; if that fails, recorder stays null and the activity
        // is already finishing, so the block below is skipped.
        current = Type.RECORD;
        currentTime = 60;
        // Shows the reset count at once rather than after the first tick.
        getHandler().post(new Runnable() {
            public void run() {
                TextView timerTv = (TextView) findViewById(R.id.timer);
                if (timerTv != null) {
                    timerTv.setText("00:" + ((currentTime < 10) ? "0" + currentTime : currentTime));
                }
            }
        });
        initRecorder();
        if (recorder != null) {
            recorder.setOnInfoListener(this);
            recorder.setOnErrorListener(this);
            recorder.start();
            previewButton.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);

            // The first tick comes one second after start.
            hndlr.sendEmptyMessageDelayed(UPDATE_TIME, 1000);

            recordingButton.setImageResource(R.drawable.stop_button_enabled);
        }
    }

    private void stopRecording() {
        // State becomes STOP even with no recorder, so the record button will start a new take.
        current = Type.STOP;
        if (recorder != null) {
            // Cancels the pending tick so the countdown stops with the recording.
            if (hndlr.hasMessages(UPDATE_TIME)) {
                currentTime = 0;
                hndlr.removeMessages(UPDATE_TIME);
            }
            // Listeners are cleared first so no info or error callback re-enters stopRecording
            // during stop and release.
            recorder.setOnErrorListener(null);
            recorder.setOnInfoListener(null);
            try {
                // stop throws RuntimeException when no valid data was recorded, such as right
                // after start; catching it lets the recorder still be released.
                recorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            releaseRecorder();
            recordingButton.setImageResource(R.drawable.record_button_enabled);
        }
    }


    /**
     * true returns the recorded path with RESULT_OK; false cancels; either way the activity
     * finishes.
     */
    private void save(boolean needReturnValue) {
        if (needReturnValue) {
            Intent resultVideo = new Intent();
            resultVideo.putExtra("video_path", VideoManager.getSaveFileName());
            setResult(RESULT_OK, resultVideo);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Both the time and the size limit stop the take and return the file; other info codes are
        // ignored.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            showToast(getResources().getString(R.string.max_duration_reached), Toast.LENGTH_SHORT);
            stopRecording();
            save(true);
        } else if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
            showToast(getResources().getString(R.string.max_filesize_reached), Toast.LENGTH_SHORT);
            stopRecording();
            save(true);
        }
    }

    public void onError(MediaRecorder mr, int what, int extra) {
        // A recorder error discards the take and cancels the activity.
        stopRecording();
        showToast(getResources().getString(R.string.video_recording_error), Toast.LENGTH_SHORT);
        save(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while recording asks whether to keep the take; otherwise it just closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (current == Type.RECORD) {
                // Made anew each time, as only onCreateDialog stops the recording.
                removeDialog(SAVE_VIDEO_DIALOG);
                showDialog(SAVE_VIDEO_DIALOG);
            } else {
                finish();
            }
        }
        // Returns true for every key, so no key reaches the default handling.
        return true;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Restarts the preview whenever the surface is resized or reformatted.
        if (camera != null) {
            camera.startPreview();
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (camera != null) {
                // Attaches the camera preview to the new surface; an IOException is only logged.
                camera.setPreviewDisplay(holder);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void handleMessageActivity(Message msg) {

    }

    private void releaseRecorder() {
        if (recorder != null) {
            // Detaches the preview surface before release, and nulls the field so later checks
            // skip a released recorder.
            recorder.setPreviewDisplay(null);
            recorder.release();
            recorder = null;
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // Stops the preview and clears its callback before release; the recorder reference is
            // dropped as well, since it was built on this camera.
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
            recorder = null;
        }
    }

}
