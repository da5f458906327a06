/*
 * Robolectric tests that drive the demo through its two list screens and its work screen. Each
 * test taps a list row, builds the WorkActivity from the intent that tap started, and then taps
 * record, stop or replay. Audio comes from a ShadowAudioRecord source set per test: either a tone
 * paced in real time through Launch.Microphone, or an exact buffer. The score is read back from
 * the result text view after the main looper has been idled. Tests also check the WAV file written
 * under files/ssound and, where replay is tapped, the bytes that ShadowAudioTrack is handed.
 */
package com.tt.ttdemoforsdk;

import static com.tt.ttdemoforsdk.Launch.text;
import static com.tt.ttdemoforsdk.Launch.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Built and set up anew for each test, since JUnit 4 makes a fresh instance of the class for
     * every test method; open taps rows of its lists.
     */
    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * Holds the controller of the last screen that open built, so a test can drive that screen's
     * lifecycle, as the leaving test does with pause, stop and destroy.
     */
    private ActivityController<WorkActivity> controller;

    /** A 440 Hz tone for voiceMillis, then silence up to totalMillis. */
    private static byte[] tone(int voiceMillis, int totalMillis) {
        // Bytes for totalMillis of 16 kHz 16-bit mono audio, 32 per ms; voiceMillis must not
        // exceed totalMillis, or the loop writes past the array. Example: tone(20, 360) is 11520
        // bytes, of which the first 320 samples (640 bytes) carry the tone and the rest stay zero.
        byte[] pcm = new byte[totalMillis * Launch.BYTES_PER_SECOND / 1000];
        // 16 samples per millisecond at 16 kHz.
        for (int i = 0; i < voiceMillis * 16; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
            // Little-endian: the low byte first, then the high byte, at an amplitude of 8000 out
            // of a possible 32767.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /** The tone for the first voiceMillis, then silence. */
    private static void speak(int voiceMillis) {
        // Launch.Microphone pads with zeros once the tone runs out and never reports an end, so
        // recording hears silence for as long as it lasts, at real-time pace.
        ShadowAudioRecord.setSource(new Launch.Microphone(tone(voiceMillis, voiceMillis)));
    }

    /** Exactly pcm and then nothing, so the engine gets these frames and no more. */
    private static void speakOnly(byte[] pcm) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int delivered = 0;

            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
                // Once all of pcm is delivered, each read returns 0 bytes; each call also blocks
                // about 20 ms, so a reader that keeps looping past the end does not spin.
                int n = Math.min(size, pcm.length - delivered);
                System.arraycopy(pcm, delivered, buffer, offset, n);
                delivered += n;
                LockSupport.parkNanos(20_000_000);
                return n;
            }
        });
    }

    private WorkActivity open(int listId, int row) {
        ListView list = main.findViewById(listId);
        // The row is passed as both the position and the id, with no row view.
        list.performItemClick(null, row, row);
        // The tap only queues the intent on the shadow; the WorkActivity is built and set up from
        // that intent here. The main looper is then idled so that tasks the screen posted while
        // starting have run before the test reads it.
        controller = Robolectric.buildActivity(WorkActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Records for millis, taps stop, and waits for the score. */
    private String record(WorkActivity work, int millis) throws Exception {
        // Record and stop are both work_button1; the sleep between the two taps sets how long is
        // recorded.
        work.findViewById(R.id.work_button1).performClick();
        Thread.sleep(millis);
        work.findViewById(R.id.work_button1).performClick();
        // The score arrives on the main looper after stop returns, so waitFor idles the looper
        // until the result text gains the elapsed-time line, failing after 5 s.
        waitFor(() -> text(work, R.id.work_textView1).contains("测评用时"), 5000);
        return text(work, R.id.work_textView1);
    }

    /** The recording of this test: each test has a files folder of its own. */
    private static File lastWav(WorkActivity work) {
        // listFiles gives null if the folder was never made, and then this throws; the count of
        // exactly one also shows that the test made a single recording.
        File[] files = new File(work.getFilesDir(), "ssound").listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    private static ByteBuffer header(File wav) throws Exception {
        // Little-endian, as WAV is: offset 0 holds the RIFF tag, and offset 40 holds the data
        // chunk's byte count in a 44-byte header.
        return ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void listsShowTheThreeTestsOfEachEngine() {
        String[][] expected = {{"云端英文句子评测", "云端英文单词评测", "云端英文段落评测"},
                {"本地英文句子评测", "本地英文单词评测", "本地英文段落评测"}};
        int[] lists = {R.id.listView_cloud, R.id.listView_native};
        // Cloud list first, then native, each with sentence, word and paragraph rows in that
        // order; the order matters because the other tests open rows by index.
        for (int l = 0; l < 2; l++) {
            ListView list = main.findViewById(lists[l]);
            assertEquals(3, list.getAdapter().getCount());
            for (int row = 0; row < 3; row++) {
                assertEquals(expected[l][row], ((TextView) list.getAdapter().getView(row, null, list)).getText().toString());
            }
        }
    }

    @Test
    public void openingARowStartsItsTestAndReusesTheEngineOfTheSameServerType() {
        // A native screen is opened first, so the cloud screen after it shows an init-time line. A
        // second cloud screen then shows an empty result, which is how the test tells that the
        // cloud engine was kept rather than made again.
        open(R.id.listView_native, 1);
        WorkActivity work = open(R.id.listView_cloud, 2);
        assertEquals("[cloud]  en.pred.score", work.getTitle().toString());
        assertEquals("Why not have a try?He looks like a soldier.The little boy jumped off the wall.",
                text(work, R.id.work_textView2));
        assertTrue(text(work, R.id.work_textView1).startsWith("初始化用时:"));
        assertEquals("", text(open(R.id.listView_cloud, 0), R.id.work_textView1));
    }

    @Test
    public void sentenceIsScoredWordByWordAndReplayed() throws Exception {
        WorkActivity work = open(R.id.listView_cloud, 0);
        // The tone lasts 5 s but only 600 ms is recorded, so every frame is voiced and every word
        // gets the full 100.
        speak(5000);
        String result = record(work, 600);
        assertTrue(result, result.contains("测评分制:100\n测评总分:100\n提示信息 tipId:0\n"
                + "What[100]are[100]you[100]want[100]to[100]doing[100]\n\n{\"result\""));
        File wav = lastWav(work);
        assertTrue(wav.getName().startsWith("cloud"));
        assertEquals(0x46464952, header(wav).getInt(0));  // "RIFF"
        // The data size in the header must equal the bytes that follow it, so the header was
        // rewritten after recording ended.
        assertEquals(wav.length() - 44, header(wav).getInt(40));

        AtomicLong played = new AtomicLong();
        // Counts every byte handed to an AudioTrack; replay must hand over exactly the samples and
        // not the 44-byte header.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        work.findViewById(R.id.work_button2).performClick();
        waitFor(() -> played.get() == wav.length() - 44, 5000);

        // With precision 0.5, 18 frames (3 a word, the first voiced) score What 33.5 and overall 5.5.
        speakOnly(tone(20, 360));
        result = record(work, 600);
        assertTrue(result, result.contains("测评总分:5.5\n提示信息 tipId:0\nWhat[33.5]are[0]you[0]"));
    }

    @Test
    public void paragraphDetailsAreOnTheFourPointScaleOnTheNativeEngine() throws Exception {
        WorkActivity work = open(R.id.listView_native, 2);
        speak(5000);
        String result = record(work, 600);
        // The overall score stays on the 100 scale, while each word's detail is on the 4 scale.
        assertTrue(result, result.contains("测评总分:100\n段落测评的细节分数只有4分制\nWhy[4]not[4]have[4]a[4]try[4]He[4]"));
        assertTrue(lastWav(work).getName().startsWith("native"));
    }

    @Test
    public void silenceGetsTheEngineErrorAndResetsTheRecordButton() throws Exception {
        WorkActivity work = open(R.id.listView_native, 0);
        // speak(0) gives a microphone of zeros only, so no frame is voiced and an error reply
        // comes back instead of a score.
        speak(0);
        String result = record(work, 300);
        assertTrue(result, result.contains("测评错误:\nerrId:"));
        assertTrue(result, result.contains("\nerror:"));
        // The content description shows the button's state: back at record means the screen has
        // left recording after the error.
        assertEquals("record", work.findViewById(R.id.work_button1).getContentDescription());
    }

    @Test
    public void recordingStopsAtTheTimeLimit() throws Exception {
        WorkActivity work = open(R.id.listView_cloud, 1);
        speak(1000);
        // Recording starts and no stop tap follows; the test relies on the screen stopping by
        // itself, no sooner than 5600 ms after the start.
        work.findViewById(R.id.work_button1).performClick();
        long start = System.currentTimeMillis();
        Thread.sleep(2800);
        int progress = ((ProgressBar) work.findViewById(R.id.work_volume_progress_bar)).getProgress();
        // At 2800 ms, half of that 5600 ms, the bar is expected near its middle.
        assertTrue("progress " + progress, progress > 35 && progress < 65);
        waitFor(() -> text(work, R.id.work_textView1).contains("测评用时"), 5000);
        assertTrue(System.currentTimeMillis() - start >= 5600);
        String result = text(work, R.id.work_textView1);
        // Row 1 of the cloud list: the result gives the elapsed time in up to four digits, the 100
        // scale, a total, and a bracketed score for activity.
        assertTrue(result, result.matches("(?s)测评用时:\\d{1,4}\n测评分制:100\n测评总分:[\\d.]+\n.*activity\\[[\\d.]+\\].*"));
        File wav = lastWav(work);
        assertEquals(wav.length() - 44, header(wav).getInt(40));  // the recorder stopped with the engine
        assertEquals("record", work.findViewById(R.id.work_button1).getContentDescription());
    }

    @Test
    public void leavingWhileRecordingCancelsTheScoreAndStopsTheRecorder() throws Exception {
        WorkActivity work = open(R.id.listView_cloud, 1);
        speak(5000);
        work.findViewById(R.id.work_button1).performClick();
        Thread.sleep(300);
        // Leaves the screen 300 ms into recording, with no stop tap.
        controller.pause().stop().destroy();
        File wav = lastWav(work);
        // Read right after destroy, the header already holds the final data size, so the recorder
        // had stopped by the time destroy returned.
        assertEquals(wav.length() - 44, header(wav).getInt(40));
        Thread.sleep(5600);  // past the time limit, which would stop the engine had it not been cancelled
        shadowOf(Looper.getMainLooper()).idle();
        // Neither a score nor an error line has appeared, since both begin with 测评.
        assertFalse(text(work, R.id.work_textView1).contains("测评"));
    }

    @Test
    public void settingsItemIsConsumedOnBothScreens() {
        for (Activity activity : new Activity[] {main, open(R.id.listView_cloud, 0)}) {
            // A PopupMenu is used only to get a real Menu to pass to onCreateOptionsMenu.
            Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
            assertTrue(activity.onCreateOptionsMenu(menu));
            MenuItem settings = menu.findItem(R.id.action_settings);
            assertEquals("Settings", settings.getTitle());
            // true means the activity consumed the tap.
            assertTrue(activity.onOptionsItemSelected(settings));
        }
    }
}
