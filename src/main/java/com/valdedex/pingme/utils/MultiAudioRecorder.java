/*
 * Records from the microphone through one of two back ends, chosen once at construction.
 * Compressed recording hands everything to MediaRecorder. Uncompressed recording probes sample
 * rates in getInstanse; prepare truncates the file and reserves the header; start launches a
 * worker thread that copies samples. stop moves the state away from RECORDING so the worker loop
 * ends, joins it, and only then writes the header from the final byte count. The volatile state,
 * byte count and peak are shared between the caller and the worker.
 */
package com.valdedex.pingme.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records from the microphone in one of two ways: compressed through MediaRecorder (AMR in a 3GP
 * file), or uncompressed through AudioRecord as 16-bit mono PCM in a WAV file. Use: getInstanse,
 * setOutputFile, setMaxDuration, prepare, start, then stop and release. stop and release are safe
 * in any state.
 */
public class MultiAudioRecorder {

    /**
     * prepare only accepts INITIALIZING and start only READY, so an instance records at most once,
     * and a call out of order ends in ERROR.
     */
    public enum State {
        INITIALIZING, READY, RECORDING, ERROR, STOPPED
    }

    /**
     * Tried lowest first; the first rate the device accepts is kept.
     */
    private static final int[] SAMPLE_RATES = { 8000, 11025, 16000, 22050, 44100 };
    /**
     * The canonical WAV header length. It is written as zeros in prepare and filled in by
     * writeHeader at stop.
     */
    private static final int WAV_HEADER_SIZE = 44;

    private final boolean compressed;
    /**
     * Volatile because the worker loop polls it to know when to stop.
     */
    private volatile State state = State.INITIALIZING;
    private MediaRecorder mediaRecorder;

    private AudioRecord audioRecord;
    private int sampleRate;
    private int bufferSize;
    private String path;
    private int maxDuration;
    private RandomAccessFile out;
    private Thread worker;
    /**
     * PCM bytes written so far; the basis of both length fields in the header and of the duration
     * limit.
     */
    private volatile long dataBytes;
    /**
     * Raised by the worker and read then zeroed by getMaxAmplitude, so it holds the peak since the
     * last read.
     */
    private volatile int maxAmplitude;

    private MultiAudioRecorder(boolean compressed) {
        this.compressed = compressed;
    }

    /**
     * Returns null when the device has no recorder of that kind.
     */
    public static MultiAudioRecorder getInstanse(boolean compressed) {
        MultiAudioRecorder recorder = new MultiAudioRecorder(compressed);
        if (compressed) {
            // MediaRecorder needs the source, then the output format, then the encoder, in that
            // order before the output file and prepare; this branch always returns a recorder.
            recorder.mediaRecorder = new MediaRecorder();
            recorder.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            return recorder;
        }
        for (int rate : SAMPLE_RATES) {
            int minSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            // A negative result means the device rejects this rate.
            if (minSize <= 0) {
                continue;
            }
            // Room for a tenth of a second at least.
            int size = Math.max(minSize, rate / 5);
            // At 8000 Hz, rate / 5 is 1600 bytes, 800 two-byte samples or a tenth of a second; a
            // larger device minimum wins.
            AudioRecord audioRecord;
            try {
                audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, rate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
            } catch (IllegalArgumentException e) {
                continue;
            }
            // An object can be built yet be uninitialized; it is released so the microphone is not
            // held while the next rate is tried.
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                recorder.audioRecord = audioRecord;
                recorder.sampleRate = rate;
                recorder.bufferSize = size;
                return recorder;
            }
            audioRecord.release();
        }
        // Reached only when no rate in the list works.
        return null;
    }

    public void setOutputFile(String path) {
        // For WAV the path is only stored; prepare opens it.
        this.path = path;
        if (compressed) {
            mediaRecorder.setOutputFile(path);
        }
    }

    public void setMaxDuration(int ms) {
        // Milliseconds; zero or less means no limit in uncompressed mode, where record turns it
        // into a byte limit.
        maxDuration = ms;
        if (compressed) {
            mediaRecorder.setMaxDuration(ms);
        }
    }

    public void prepare() {
        // A second prepare, or one without a path, ends in ERROR.
        if (state != State.INITIALIZING || path == null) {
            state = State.ERROR;
            return;
        }
        try {
            if (compressed) {
                mediaRecorder.prepare();
            } else {
                out = new RandomAccessFile(path, "rw");
                // Truncates so a shorter take leaves no old bytes after its end; the zero header
                // puts the audio at byte 44.
                out.setLength(0);
                out.write(new byte[WAV_HEADER_SIZE]);
            }
            state = State.READY;
        } catch (IOException e) {
            Logger.error(this, "" + e.getMessage());
            state = State.ERROR;
        }
    }

    public State getState() {
        return state;
    }

    public void start() {
        if (state != State.READY) {
            state = State.ERROR;
            return;
        }
        if (compressed) {
            mediaRecorder.start();
            state = State.RECORDING;
            return;
        }
        audioRecord.startRecording();
        // Set before the worker starts, because the loop exits immediately unless the state is
        // RECORDING.
        state = State.RECORDING;
        worker = new Thread("audio-recorder") {
            @Override
            public void run() {
                record();
            }
        };
        worker.start();
    }

    /**
     * The loudest sample since the last call, 0 when not recording.
     */
    public int getMaxAmplitude() {
        if (state != State.RECORDING) {
            return 0;
        }
        if (compressed) {
            try {
                // MediaRecorder also reports the peak since its last call.
                return mediaRecorder.getMaxAmplitude();
            } catch (RuntimeException e) {
                return 0;
            }
        }
        int amplitude = maxAmplitude;
        maxAmplitude = 0;
        return amplitude;
    }

    public void stop() {
        if (state != State.RECORDING) {
            return;
        }
        // Changing the state first ends the worker loop after its current read; the join then
        // keeps the header write from racing the last sample write.
        state = State.STOPPED;
        if (compressed) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // Stopped before any audio came in: the file holds nothing playable.
                state = State.ERROR;
            }
            return;
        }
        try {
            worker.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and goes on with stopping.
            Thread.currentThread().interrupt();
        }
        audioRecord.stop();
        try {
            writeHeader();
            out.close();
        } catch (IOException e) {
            Logger.error(this, "" + e.getMessage());
            state = State.ERROR;
        }
        // Nulled so release does not close the file twice.
        out = null;
    }

    public void release() {
        // Stopping first ends the worker and writes the header; the nulls make a second release do
        // nothing.
        stop();
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                Logger.error(this, "" + e.getMessage());
            }
            out = null;
        }
    }

    /**
     * Worker thread: copies samples to the file until stopped or the maximum duration is reached.
     */
    private void record() {
        byte[] buffer = new byte[bufferSize];
        // Two bytes per mono sample, rounded down to an even count. At 11025 Hz and 1500 ms:
        // 11025*2*1500/1000 = 33075, masked to 33074. The long cast matters at 44100 Hz, where int
        // arithmetic would overflow above 24347 ms.
        long limit = maxDuration > 0 ? ((long) sampleRate * 2 * maxDuration / 1000) & ~1L : Long.MAX_VALUE;
        try {
            // Reaching the limit ends only the worker; the state stays RECORDING until stop.
            while (state == State.RECORDING && dataBytes < limit) {
                // Reads are capped at the bytes left, so the file ends exactly at the limit; a
                // negative count is an error code and ends the loop.
                int count = audioRecord.read(buffer, 0, (int) Math.min(buffer.length, limit - dataBytes));
                if (count < 0) {
                    break;
                }
                out.write(buffer, 0, count);
                dataBytes += count;
                int peak = 0;
                // Little-endian 16-bit samples: the low byte is masked, the high byte keeps its
                // sign. Bytes 0x00, 0x80 give -32768 and a peak of 32768. A trailing odd byte is
                // skipped.
                for (int i = 0; i + 1 < count; i += 2) {
                    peak = Math.max(peak, Math.abs((short) ((buffer[i] & 0xff) | (buffer[i + 1] << 8))));
                }
                if (peak > maxAmplitude) {
                    maxAmplitude = peak;
                }
            }
        } catch (IOException e) {
            Logger.error(this, "" + e.getMessage());
        }
    }

    private void writeHeader() throws IOException {
        int byteRate = sampleRate * 2;
        out.seek(0);
        out.writeBytes("RIFF");
        // RandomAccessFile writes big-endian, so every WAV field is byte-reversed. The RIFF size
        // is the data plus the 36 header bytes after this field.
        out.writeInt(Integer.reverseBytes((int) (dataBytes + 36)));
        out.writeBytes("WAVEfmt ");
        // A 16-byte fmt chunk: PCM format 1, one channel, the rate, the byte rate, a block of 2
        // bytes and 16 bits per sample.
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(sampleRate));
        out.writeInt(Integer.reverseBytes(byteRate));
        out.writeShort(Short.reverseBytes((short) 2));
        out.writeShort(Short.reverseBytes((short) 16));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes((int) dataBytes));
    }
}
