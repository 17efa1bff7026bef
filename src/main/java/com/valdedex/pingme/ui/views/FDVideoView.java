/*
 * Plays a video from a file descriptor on this view's surface and drives it through the
 * MediaPlayerControl calls a MediaController makes. A player is only created once both the
 * descriptor and the surface exist: setVideoFD and surfaceCreated each call openVideo, so
 * whichever comes second opens it. Preparation is asynchronous; the prepared callback records the
 * video size, relays out the view, enables the controller and starts playback if start was asked
 * for earlier. Destroying the surface releases the player, and a new surface reopens the same
 * descriptor. Every control call that touches the player first checks the prepared flag.
 */
package com.valdedex.pingme.ui.views;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.MediaController;

import com.valdedex.pingme.utils.Logger;

import java.io.FileDescriptor;

/**
 * Plays a video from a file descriptor on its surface, like VideoView does from a path. Until a
 * descriptor is set the surface is left alone, so it can also serve as a camera preview.
 */
public class FDVideoView extends SurfaceView implements MediaController.MediaPlayerControl, SurfaceHolder.Callback {

    /**
     * Kept after opening so a recreated surface, or a reopen after stopPlayback, can play it
     * again.
     */
    private FileDescriptor fd;
    /**
     * Null until openVideo succeeds and again after releasePlayer.
     */
    private MediaPlayer player;
    private MediaController mediaController;
    /**
     * Set only between surfaceCreated and surfaceDestroyed; null means there is nothing to draw
     * on.
     */
    private SurfaceHolder surfaceHolder;
    /**
     * True only from the prepared callback until releasePlayer, and the player is only queried or
     * driven while it is true.
     */
    private boolean prepared;
    /** start() was asked for before the player was ready. */
    private boolean startWhenPrepared;
    /**
     * Zero until preparation, so onMeasure falls back to the size the parent offers.
     */
    private int videoWidth;
    private int videoHeight;

    public FDVideoView(Context context) {
        super(context);
        // The surface lifecycle drives opening and releasing, so every constructor registers the
        // callbacks.
        getHolder().addCallback(this);
    }

    public FDVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public FDVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getHolder().addCallback(this);
    }

    public void setVideoFD(FileDescriptor fd) {
        this.fd = fd;
        // Clears any earlier start request so the new video does not start on its own; openVideo
        // returns at once when no surface exists yet and surfaceCreated opens it later.
        startWhenPrepared = false;
        openVideo();
        requestLayout();
    }

    public void setMediaController(MediaController controller) {
        if (mediaController != null) {
            // Hides the old controller so it does not stay on screen. The new one is only wired up
            // here if a player exists; otherwise openVideo attaches it.
            mediaController.hide();
        }
        mediaController = controller;
        attachMediaController();
    }

    public void stopPlayback() {
        // The descriptor is kept, so the next surfaceCreated opens it again.
        startWhenPrepared = false;
        releasePlayer();
    }

    private void openVideo() {
        if (fd == null || surfaceHolder == null) {
            return;
        }
        // Any previous player is released first so at most one player holds the surface.
        releasePlayer();
        try {
            player = new MediaPlayer();
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Set before start() is called below, because start() only drives the player
                    // when this is true.
                    prepared = true;
                    videoWidth = mp.getVideoWidth();
                    videoHeight = mp.getVideoHeight();
                    requestLayout();
                    if (mediaController != null) {
                        mediaController.setEnabled(true);
                    }
                    if (startWhenPrepared) {
                        start();
                    }
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // show(0) keeps the controller on screen until it is hidden.
                    startWhenPrepared = false;
                    if (mediaController != null) {
                        mediaController.show(0);
                    }
                }
            });
            player.setDataSource(fd);
            player.setDisplay(surfaceHolder);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setScreenOnWhilePlaying(true);
            // Returns at once; readiness arrives through the prepared listener set above.
            player.prepareAsync();
            attachMediaController();
        } catch (Exception e) {
            Logger.error(this, "" + e.getMessage());
            // A failure in any step leaves no player and prepared false, so the control calls do
            // nothing.
            releasePlayer();
        }
    }

    private void attachMediaController() {
        if (player != null && mediaController != null) {
            mediaController.setMediaPlayer(this);
            // Anchors to the parent view when there is one; the controls stay disabled until
            // prepared.
            mediaController.setAnchorView(getParent() instanceof View ? (View) getParent() : this);
            mediaController.setEnabled(prepared);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.reset();
            player.release();
            player = null;
        }
        // Reset even when there was no player so the guards stay consistent.
        prepared = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize returns the spec size for AT_MOST and EXACTLY specs and the video size
        // only for UNSPECIFIED.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        // Keeps the video's aspect ratio inside the space given.
        if (videoWidth > 0 && videoHeight > 0) {
            // Shrinks whichever side is too long. A 640x480 video in 1000x1000: 640000 > 480000,
            // so height becomes 1000*480/640 = 750. A 480x640 video: 480000 > 640000 is false, so
            // width becomes 750.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Toggles only on ACTION_DOWN; returning false means the rest of that gesture is not
        // delivered to this view.
        if (prepared && mediaController != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (mediaController.isShowing()) {
                mediaController.hide();
            } else {
                mediaController.show();
            }
        }
        return false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // Opens here when the descriptor was set before the surface existed.
        openVideo();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared first so openVideo cannot use a dead surface. The start request survives, so a
        // video that was playing starts again from the beginning when a new surface is created.
        surfaceHolder = null;
        if (mediaController != null) {
            mediaController.hide();
        }
        releasePlayer();
    }

    @Override
    public void start() {
        if (prepared) {
            player.start();
        }
        // Recorded even when not prepared, so the prepared callback starts playback; it also makes
        // a reopen after surface loss resume.
        startWhenPrepared = true;
    }

    @Override
    public void pause() {
        if (prepared && player.isPlaying()) {
            player.pause();
        }
        // Cleared so a later reopen does not start on its own.
        startWhenPrepared = false;
    }

    @Override
    public int getDuration() {
        // -1 while no duration is known.
        return prepared ? player.getDuration() : -1;
    }

    @Override
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int pos) {
        if (prepared) {
            player.seekTo(pos);
        }
    }

    @Override
    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // Reports a full buffer as soon as a player exists, prepared or not.
        return player != null ? 100 : 0;
    }

    @Override
    public boolean canPause() {
        // Pausing and seeking in both directions are always offered; the calls themselves do
        // nothing until prepared.
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return player != null ? player.getAudioSessionId() : 0;
    }
}
