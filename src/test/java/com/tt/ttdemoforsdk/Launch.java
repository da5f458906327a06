/*
 * Lets a person run the demo by hand under Robolectric, and shares helpers with AppTest. The start
 * test prints every row of both lists. With open=KIND:ROW it taps that row of the list whose
 * resource name ends in _KIND, builds the work screen from the resulting intent, and prints its
 * title, reference text and result. With wav it plays that file's samples through Microphone and
 * taps record; unless wait is set, it taps stop once the audio has played, then prints the score
 * and the recordings. With replay it taps replay and reports the bytes played.
 */
package com.tt.ttdemoforsdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * The start: MainActivity in Robolectric, with this class playing the host's part only (taps,
 * microphone, speaker). mvn -q test -Dtest=Launch [-Dopen=cloud|native:ROW [-Dwav=FILE [-Dwait]] [-Dreplay]]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * Converts milliseconds to bytes and back, 32 per ms, both for the test tones and for the
     * real-time pacing in Microphone.
     */
    static final int BYTES_PER_SECOND = 32000;  // 16 kHz, 16-bit, mono

    /** The microphone: plays pcm at the pace of a real one, then silence. */
    static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final byte[] pcm;
        /**
         * 0 until the first read, which marks the clock's starting point.
         */
        private long start = 0;
        /**
         * Bytes handed out so far, including the zero padding past the end of pcm.
         */
        private long delivered = 0;

        Microphone(byte[] pcm) {
            this.pcm = pcm;
        }

        @Override
        public synchronized int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
            if (start == 0) {
                start = System.nanoTime();
            }
            // Nanoseconds until a real 16 kHz microphone would have produced these bytes. Example:
            // a first read of 3200 bytes is due 100 ms after the start, so it sleeps about 100 ms;
            // a read that comes late gets a negative due and does not sleep.
            long due = (delivered + size) * 1_000_000_000L / BYTES_PER_SECOND - (System.nanoTime() - start);
            try {
                Thread.sleep(Math.max(0, due / 1_000_000));
            } catch (InterruptedException e) {
                // Keeps the interrupt flag for the caller and still fills the buffer.
                Thread.currentThread().interrupt();
            }
            for (int i = 0; i < size; i++, delivered++) {
                buffer[offset + i] = delivered < pcm.length ? pcm[(int) delivered] : 0;
            }
            return size;
        }
    }

    static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Idled before each check so that work posted to the main thread, such as the score
            // callback, runs before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        // Reached after the deadline; a millis of zero or less throws without checking the
        // condition even once.
        throw new AssertionError("timed out");
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The samples of a WAV file's data chunk. */
    static byte[] readWav(File file) throws Exception {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // Walks the RIFF chunks from offset 12, past the RIFF tag, the size and the WAVE tag; each
        // chunk is an 8-byte id and size, then its body. In a plain 44-byte header, fmt at 12 with
        // size 16 leads to data at 36, with the samples at 44.
        for (int pos = 12; pos + 8 <= wav.limit(); pos += 8 + wav.getInt(pos + 4)) {
            if (wav.getInt(pos) == 0x61746164) {  // "data"
                // The declared size is capped at the bytes left, so a truncated file still yields
                // what it holds.
                byte[] pcm = new byte[Math.min(wav.getInt(pos + 4), wav.limit() - pos - 8)];
                wav.position(pos + 8);
                wav.get(pcm);
                return pcm;
            }
        }
        throw new IllegalArgumentException(file + " has no data chunk");
    }

    @Test
    public void start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView opened = null;
        // Empty when open isn't set, and then only the rows are printed.
        String open = System.getProperty("open", "");
        for (int listId : new int[] {R.id.listView_cloud, R.id.listView_native}) {
            ListView list = main.findViewById(listId);
            String name = main.getResources().getResourceEntryName(listId);
            for (int row = 0; row < list.getAdapter().getCount(); row++) {
                TextView view = (TextView) list.getAdapter().getView(row, null, list);
                System.out.println(name + "[" + row + "] " + view.getText());
            }
            // open=native:2 gives native, which matches listView_native; a kind that matches
            // neither list leaves opened null, and the click below then throws.
            if (!open.isEmpty() && name.endsWith("_" + open.split(":")[0])) {
                opened = list;
            }
        }
        if (open.isEmpty()) {
            return;
        }
        // The part after the colon; without a colon this throws.
        int row = Integer.parseInt(open.split(":")[1]);
        opened.performItemClick(opened.getAdapter().getView(row, null, opened), row, opened.getItemIdAtPosition(row));
        Intent intent = shadowOf(main).getNextStartedActivity();
        WorkActivity work = Robolectric.buildActivity(WorkActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("title: " + work.getTitle());
        System.out.println("reference: " + text(work, R.id.work_textView2));
        System.out.println("result: " + text(work, R.id.work_textView1));

        String wav = System.getProperty("wav");
        if (wav != null) {
            byte[] pcm = readWav(new File(wav));
            ShadowAudioRecord.setSource(new Microphone(pcm));
            TextView button = work.findViewById(R.id.work_button1);
            button.performClick();
            if (System.getProperty("wait") == null) {
                // Lets Microphone deliver the whole file at real-time pace, plus 200 ms, before
                // stop is tapped: 96000 bytes, or 3 s of audio, gives 3200 ms. With wait set, the
                // screen has to stop by itself.
                Thread.sleep(pcm.length * 1000L / BYTES_PER_SECOND + 200);
                button.performClick();
            }
            // Allows up to 2 minutes for the score.
            waitFor(() -> text(work, R.id.work_textView1).contains("测评用时"), 120_000);
            System.out.println("result after recording:\n" + text(work, R.id.work_textView1));
            for (File f : new File(work.getFilesDir(), "ssound").listFiles()) {
                System.out.println("recording: files/ssound/" + f.getName() + " (" + f.length() + " bytes)");
            }
        }
        if (System.getProperty("replay") != null) {
            AtomicLong played = new AtomicLong();
            ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
            work.findViewById(R.id.work_button2).performClick();
            // Waits for playback to begin, then gives it 500 ms more before printing the count.
            waitFor(() -> played.get() > 0, 10_000);
            Thread.sleep(500);
            System.out.println("bytes played: " + played.get());
        }
    }
}
