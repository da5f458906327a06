/*
 * Stand-in for the speech SDK's recorder and player com.xs.AIRecorder, which can't be had here.
 * Only the members that the demo calls, on Android's AudioRecord and AudioTrack: 16 kHz, 16-bit,
 * mono PCM, as the demo's engine params say, kept in a WAV file.
 */
package com.xs;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class AIRecorder {
    private static final String TAG = "AIRecorder";
    private static final int SAMPLE_RATE = 16000;
    private static final int HEADER_SIZE = 44;
    private static final int CHUNK_BYTES = SAMPLE_RATE * 2 / 10;  // 100 ms

    public interface Callback {
        void run(byte[] data, int len);
    }

    private static AIRecorder instance;

    private volatile boolean recording = false;
    private Thread recordThread = null;
    private String lastPath = null;

    public static synchronized AIRecorder getInstance() {
        if (instance == null) {
            instance = new AIRecorder();
        }
        return instance;
    }

    public synchronized void start(final String path, final Callback cb) {
        stop();
        new File(path).getParentFile().mkdirs();
        lastPath = path;
        recording = true;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(path, cb);
            }
        });
        recordThread.start();
    }

    public synchronized void stop() {
        if (recordThread == null) {
            return;
        }
        recording = false;
        try {
            recordThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        recordThread = null;
    }

    public synchronized void playback() {
        stop();
        if (lastPath == null) {
            return;
        }
        final String path = lastPath;
        new Thread(new Runnable() {
            @Override
            public void run() {
                play(path);
            }
        }).start();
    }

    private void record(String path, Callback cb) {
        int bufferSize = Math.max(CHUNK_BYTES, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        try (RandomAccessFile wav = new RandomAccessFile(path, "rw")) {
            wav.setLength(0);
            wav.write(header(0));
            audioRecord.startRecording();
            byte[] chunk = new byte[CHUNK_BYTES];
            while (recording) {
                int len = audioRecord.read(chunk, 0, chunk.length);
                if (len > 0) {
                    cb.run(chunk, len);
                    wav.write(chunk, 0, len);
                }
            }
            audioRecord.stop();
            wav.seek(0);
            wav.write(header((int) wav.length() - HEADER_SIZE));
        } catch (IOException e) {
            Log.e(TAG, "recording to " + path + " failed", e);
        } finally {
            audioRecord.release();
        }
    }

    private static void play(String path) {
        byte[] wav;
        try {
            wav = Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            Log.e(TAG, "reading " + path + " failed", e);
            return;
        }
        int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        track.play();
        track.write(wav, HEADER_SIZE, wav.length - HEADER_SIZE);
        track.stop();
        track.release();
    }

    private static byte[] header(int dataSize) {
        ByteBuffer b = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize);
        b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        b.putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2);
        b.putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        return b.array();
    }
}
