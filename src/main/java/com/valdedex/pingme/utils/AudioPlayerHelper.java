/*
 * Single shared player for audio files that keeps one MediaPlayer at a time. playContent opens the
 * file, releases any player in use, then prepares and starts a new one and records its duration.
 * On completion the player is released and the field is cleared if it still holds that player.
 * Failures and normal completion both end in the listener's onContentPlayingFinished, while
 * stopPlaying releases the player without notifying anyone.
 */
package com.valdedex.pingme.utils;

import android.media.MediaPlayer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Class helper to play audio content
 */
public class AudioPlayerHelper {
    /**
     * Created eagerly when the class loads; getInstance returns this one object.
     */
    private static AudioPlayerHelper instance = new AudioPlayerHelper();
    private File sdCardFile;
    /**
     * In milliseconds, from the last successfully prepared player; it stays unchanged when
     * preparing fails.
     */
    public int duration;

    private AudioPlayerHelper() {
    }

    public static AudioPlayerHelper getInstance() {
        return instance;
    }

    /**
     * Plays the given audio file, releasing any previous player.
     * @param file audio file to play
     * @param listener notified when playing finishes or fails
     */
    public void playContent(File file, final AudioListener listener) {
        FileDescriptor fd;
        final FileInputStream fis;
        try {
            fis = new FileInputStream(file);
            fd = fis.getFD();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            onFinished(listener);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            onFinished(listener);
            return;
        }

        // The file is opened before the old player is released, so a missing file leaves the
        // current playback running.
        if (mp != null) {
            mp.release();
        }

        mp = new MediaPlayer();

        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // This mp is the callback parameter and shadows the field, which is cleared
                // when it refers to the released player.
                if (mp != null) {
                    mp.release();
                }
                if (AudioPlayerHelper.this.mp == mp) {
                    AudioPlayerHelper.this.mp = null;
                }

                onFinished(listener);
            }
        });

        try {
            // The stream is closed in the finally block after setDataSource, prepare and start,
            // whether or not they succeed.
            mp.setDataSource(fd);
            mp.prepare();
            duration = mp.getDuration();
            mp.start();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            onFinished(listener);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            onFinished(listener);
        } catch (IOException e) {
            // An IOException from setDataSource or prepare deletes the file before the listener is
            // told.
            if (file != null && file.exists()) {
                file.delete();
            }
            e.printStackTrace();
            onFinished(listener);
        } catch (Exception e) {
            e.printStackTrace();
            onFinished(listener);
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static void onFinished(AudioListener listener) {
        if (listener != null) {
            listener.onContentPlayingFinished();
        }
    }

    /**
     * Current player or null: set by playContent and cleared by stopPlaying and by the completion
     * of that same player.
     */
    private MediaPlayer mp;

    /**
     * Stops playing and releases the MediaPlayer.
     */
    public synchronized void stopPlaying() {
        // After release, pausePlaying and continuePlaying do nothing until playContent runs again.
        if (mp != null) {
            mp.release();
            mp = null;
        }
    }

    public void pausePlaying() {
        if (mp != null) {
            mp.pause();
        }
    }

    /**
     * Calling start on a paused player resumes from the paused position.
     */
    public void continuePlaying() {
        if (mp != null) {
            mp.start();
        }
    }

    public interface AudioListener {
        void onContentPlayingFinished();
    }

}
