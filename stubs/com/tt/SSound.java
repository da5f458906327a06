/*
 * Stand-in for the speech SDK's evaluation engine com.tt.SSound: its native library and its cloud
 * scoring service can't be had here, and real pronunciation scoring is beyond any served package.
 * Only the members that the demo calls. Each reply is computed from the request and the audio fed:
 * the audio is cut into 20 ms frames, a frame whose RMS passes VOICE_RMS counts as voiced, the
 * frames are split evenly over the words of refText in order, and a word scores its voiced share
 * of the rank (of 4 for a paragraph), in steps of the request's precision. A record with no voiced
 * frame gets an error reply.
 */
package com.tt;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class SSound {
    public static final int SSOUND_MESSAGE_TYPE_JSON = 1;

    public interface ssound_callback {
        int run(byte[] id, int type, byte[] data, int size);
    }

    static final int ERR_NO_VOICE = 20009;
    private static final double VOICE_RMS = 500;  // of 32767, about -36 dBFS

    private static class Record {
        byte[] id;
        JSONObject request;
        int sampleRate;
        ssound_callback cb;
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    }

    private static class Engine {
        final String kind;
        Record record;
        Engine(String kind) {
            this.kind = kind;
        }
    }

    private static final Map<Long, Engine> engines = new HashMap<Long, Engine>();
    private static String serverType = "cloud";
    private static long lastHandle = 0;
    private static long lastRecord = 0;

    public static synchronized void setServerType(String type) {
        serverType = type;
    }

    public static synchronized long ssound_init(Context context) {
        engines.put(++lastHandle, new Engine(serverType));
        return lastHandle;
    }

    public static synchronized int ssound_start(long engine, String params, byte[] id, ssound_callback cb, Context context) {
        Engine e = engines.get(engine);
        if (e == null) {
            return -1;
        }
        Record r = new Record();
        try {
            JSONObject json = new JSONObject(params);
            r.request = json.getJSONObject("request");
            if (!r.request.has("coreType") || !r.request.has("refText")) {
                return -1;
            }
            JSONObject audio = json.optJSONObject("audio");
            r.sampleRate = audio == null ? 16000 : audio.optInt("sampleRate", 16000);
        } catch (JSONException ex) {
            return -1;
        }
        r.id = (e.kind + "-" + engine + "-" + (++lastRecord)).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(r.id, 0, id, 0, r.id.length);
        r.cb = cb;
        e.record = r;
        return 0;
    }

    public static synchronized int ssound_feed(long engine, byte[] data, int size) {
        Engine e = engines.get(engine);
        if (e == null || e.record == null) {
            return -1;
        }
        e.record.pcm.write(data, 0, size);
        return 0;
    }

    public static synchronized int ssound_stop(long engine) {
        Engine e = engines.get(engine);
        if (e == null || e.record == null) {
            return -1;
        }
        final Record r = e.record;
        e.record = null;
        // The reply comes after the call has returned, as a cloud reply would.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                byte[] reply = evaluate(r).getBytes(StandardCharsets.UTF_8);
                r.cb.run(r.id, SSOUND_MESSAGE_TYPE_JSON, reply, reply.length);
            }
        });
        return 0;
    }

    public static synchronized int ssound_cancel(long engine) {
        Engine e = engines.get(engine);
        if (e == null) {
            return -1;
        }
        e.record = null;
        return 0;
    }

    public static int ssound_get_device_id(byte[] id, Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            return 0;
        }
        byte[] b = androidId.getBytes(StandardCharsets.US_ASCII);
        int n = Math.min(b.length, id.length);
        System.arraycopy(b, 0, id, 0, n);
        return n;
    }

    /** No option is supported. */
    public static int ssound_opt(long engine, int opt, byte[] data, int size) {
        return -1;
    }

    private static String evaluate(Record r) {
        try {
            byte[] pcm = r.pcm.toByteArray();
            int frameBytes = r.sampleRate / 50 * 2;
            int frames = pcm.length / frameBytes;
            boolean[] voiced = new boolean[frames];
            int voicedCount = 0;
            for (int f = 0; f < frames; f++) {
                double sum = 0;
                for (int i = f * frameBytes; i < (f + 1) * frameBytes; i += 2) {
                    int s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
                    sum += (double) s * s;
                }
                voiced[f] = Math.sqrt(sum / (frameBytes / 2)) > VOICE_RMS;
                if (voiced[f]) {
                    voicedCount++;
                }
            }
            if (voicedCount == 0) {
                return new JSONObject().put("errId", ERR_NO_VOICE).put("error", "no voice in the audio").toString();
            }

            List<String> words = new ArrayList<String>();
            Matcher m = AiUtil.WORD.matcher(r.request.getString("refText"));
            while (m.find()) {
                words.add(m.group());
            }
            int rank = r.request.optInt("rank", 100);
            double precision = r.request.optDouble("precision", 1);
            boolean paragraph = r.request.getString("coreType").equals("en.pred.score");
            JSONArray details = new JSONArray();
            double total = 0;
            for (int w = 0; w < words.size(); w++) {
                int from = w * frames / words.size();
                int to = (w + 1) * frames / words.size();
                int n = 0;
                for (int f = from; f < to; f++) {
                    if (voiced[f]) {
                        n++;
                    }
                }
                double share = to > from ? (double) n / (to - from) : 0;
                double score = Math.round(share * rank / precision) * precision;
                total += score;
                details.put(new JSONObject().put(paragraph ? "text" : "char", words.get(w))
                        .put("score", paragraph ? Math.round(share * 4 / precision) * precision : score));
            }
            JSONObject result = new JSONObject()
                    .put("overall", words.isEmpty() ? 0 : Math.round(total / words.size() / precision) * precision)
                    .put("info", new JSONObject().put("tipId", 0))
                    .put("details", details);
            return new JSONObject().put("result", result).toString();
        } catch (JSONException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
