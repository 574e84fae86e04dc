package com.czt.mp3recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the MP3 recorder library's MP3Recorder: records 16-bit mono PCM from the
 * microphone (AudioRecord) on a thread, encodes it to an MP3 file with the pure-Java encoder
 * jump3r, and tells OverRecorderBack on the main thread once the file is written after stop().
 */
public class MP3Recorder {

    public interface OverRecorderBack {
        void back();
    }

    private static final String TAG = "MP3Recorder";
    private static final int SAMPLE_RATE = 16000;
    private static final int BIT_RATE = 32;

    private final File mFile;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** The recording under way; its thread stops once this no longer holds it. */
    private volatile AudioRecord mRecord;
    private volatile int mVolume;
    private int mMaxVolume;
    private OverRecorderBack mOverRecorderBack;

    public MP3Recorder(String path) {
        mFile = new File(path);
    }

    /**
     * The caller passes the height of its volume bar; getVolume stays in sample units (RMS,
     * 0..32767), which is the scale the caller compares it with.
     */
    public void setMAX_VOLUME(int maxVolume) {
        mMaxVolume = maxVolume;
    }

    public void setOverRecorderBack(OverRecorderBack overRecorderBack) {
        mOverRecorderBack = overRecorderBack;
    }

    /** RMS amplitude of the latest samples read, 0..32767. */
    public int getVolume() {
        return mVolume;
    }

    public void start() throws IOException {
        if (mRecord != null) {
            return;
        }
        int minBytes = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        final int frames = Math.max(minBytes / 2, SAMPLE_RATE / 10);
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, frames * 2);
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            throw new IOException("microphone unavailable");
        }
        final OutputStream out;
        try {
            out = new FileOutputStream(mFile);
        } catch (IOException e) {
            record.release();
            throw e;
        }
        record.startRecording();
        mRecord = record;
        new Thread(new Runnable() {
            @Override
            public void run() {
                record(record, out, frames);
            }
        }, TAG).start();
    }

    public void stop() {
        mRecord = null;
    }

    private void record(AudioRecord record, OutputStream out, int frames) {
        short[] pcm = new short[frames];
        byte[] bytes = new byte[frames * 2];
        byte[] mp3 = new byte[frames * 2 + 7200];
        LameEncoder encoder = new LameEncoder(new javax.sound.sampled.AudioFormat(SAMPLE_RATE, 16, 1,
                true, false), BIT_RATE, LameEncoder.CHANNEL_MODE_MONO, LameEncoder.QUALITY_MIDDLE, false);
        boolean written = false;
        long begin = System.nanoTime();
        long samples = 0;
        try {
            while (mRecord == record) {
                int n = record.read(pcm, 0, frames);
                if (n < 0) {
                    throw new IOException("AudioRecord.read: " + n);
                }
                double sum = 0;
                for (int i = 0; i < n; i++) {
                    bytes[2 * i] = (byte) pcm[i];
                    bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
                    sum += pcm[i] * pcm[i];
                }
                mVolume = n == 0 ? 0 : (int) Math.sqrt(sum / n);
                out.write(mp3, 0, encoder.encodeBuffer(bytes, 0, n * 2, mp3));
                // A device's read blocks until the samples exist; one that answers at once is
                // held to the clock, so the file lasts as long as the recording did.
                samples += n;
                long ahead = samples * 1000 / SAMPLE_RATE - (System.nanoTime() - begin) / 1000000;
                if (ahead > 0) {
                    Thread.sleep(ahead);
                }
            }
            out.write(mp3, 0, encoder.encodeFinish(mp3));
            written = true;
        } catch (IOException | InterruptedException e) {
            Log.e(TAG, "recording failed", e);
        } finally {
            if (mRecord == record) {
                mRecord = null;
            }
            mVolume = 0;
            encoder.close();
            record.stop();
            record.release();
            try {
                out.close();
            } catch (IOException e) {
                written = false;
            }
        }
        if (written && mOverRecorderBack != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    mOverRecorderBack.back();
                }
            });
        }
    }
}
