/*
 * Runs one speech-scoring screen: it reads the service type, scoring item and reference text from
 * the launching intent, creates a scoring engine if needed, builds a JSON request and records the
 * user. A record click starts the engine with that request, starts the recorder (whose audio
 * chunks are fed to the engine) and launches a thread that drives the progress bar and ends
 * recording at a time limit. Every stop, by click or by limit, stamps ssound_start_date1 and calls
 * the engine stop, and the engine's JSON result arrives in the callback, which formats scores and
 * shows them through setResult. The status field and the record button's content description,
 * "record" or "stop", are the state shared by the click handler, the timer thread, the callback
 * and setResult.
 */
package com.tt.ttdemoforsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tt.AiUtil;
import com.tt.SSound;
import com.xs.AIRecorder;

import java.util.Arrays;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkActivity extends Activity {
    protected static final String TAG = "WorkActivity";

    //测评引擎状态
    private enum engine_status {
		IDLE,			    //引擎空闲中
		RECORDING,			//引擎录音中
		STOP			        //引擎停止中
	}

    private final String cloudprovision = "aiengineT.provision";
    private final String nativeprovision = "aiengine3T.provision";

    /**
     * IDLE until the first start, RECORDING from a successful ssound_start until a stop, and STOP
     * after a stop, a cancel or an error shown through setResult.
     */
    engine_status status =  engine_status.IDLE;

    private AIRecorder recorder = null;

    /**
     * Both are static, so they outlive the activity: a new instance reuses the engine while
     * serverType equals currentEngine and creates one only otherwise. A value of 0 means creation
     * failed.
     */
    private static long engine = 0;  //测评引擎句柄
    private static String currentEngine = null;  //当前使用引擎类型
    private String serverType = null;		 //测评类型
    private String coreType = null;      //评测细项
    private String refText = null;		 //参考文本
    /**
     * Sent as the request's "rank" and printed as the score scale in the result text.
     */
    private int rank = 100;       			 //满分

    TextView refView = null;         //参考文本显示textView组件
    TextView resultView = null;      //评测信息显示textView组件
    EditText editTextView = null;    //编辑文本显示textView组件
    Button recordButton = null;      //录音按钮
    Button replayButton = null;      //回放按钮
    Button comButton = null;
    ProgressBar proBar = null;       //进度条

    /**
     * Both are in seconds: recordStartTime is wall-clock milliseconds divided by 1000, and
     * recordDuration is set on each start from the reference text length.
     */
    private float recordDuration = 0;     //录音时长
    private double recordStartTime= 0;	  //录音开始时间

    JSONObject params = null;

    Timer timer = new Timer();

    /**
     * In milliseconds: date1 is set when recording stops and date2 when the JSON result arrives,
     * and their difference is displayed as the scoring time.
     */
    long ssound_start_date1 = 0;
    long ssound_start_date2 = 0;

    /**
     * setParams overwrites these with 0.5 and 0.8 before building the request, and the new values
     * stay in the fields.
     */
    private double precision = 2.0;
    private double rateScale = 1.0;

    /**
     * Only JSON messages are handled; any other type is ignored, and 0 is returned in every case.
     */
    private SSound.ssound_callback callback = new SSound.ssound_callback() {

        @Override
        public int run(byte[] id, int type, byte[] data, int size) {  //测评结果回调

            if (type == SSound.SSOUND_MESSAGE_TYPE_JSON) {
            	ssound_start_date2 = System.currentTimeMillis();
                Log.d(TAG,"ssound_start_date2:" + ssound_start_date2);

                // The elapsed time is measured from the stop, by click or time limit, that sets
                // ssound_start_date1. Both stamps are reset so the next result is timed afresh.
                long ssound_use_date = ssound_start_date2 - ssound_start_date1;
                ssound_start_date1 = 0;
                ssound_start_date2 = 0;

                // Only the first size bytes are decoded, with the platform default charset, then
                // trimmed.
                String jsonString = new String(data, 0, size).trim();
                try {
                    JSONObject jsonResult = new JSONObject(jsonString);
                    String textDetails = "测评用时:" + ssound_use_date + "\n";
                    Log.i(TAG, "测评用时:" + ssound_use_date);
                    Log.i(TAG, "callback json " + jsonResult.toString());
                    // Both keys are needed for the error branch; if "result" is missing, the get
                    // below throws JSONException, and the catch displays the exception message.
                    if (jsonResult.has("error") && jsonResult.has("errId")) {
                        textDetails += "测评错误:" + "\n" + "errId:" + jsonResult.getString("errId") + "\n" + "error:" + jsonResult.getString("error");
                    } else {
                        JSONObject result = (JSONObject) jsonResult.get("result");
                        String overall = result.getString("overall");
                        textDetails += "测评分制:" + rank + "\n" + "测评总分:" + overall + "\n";
                        // Paragraph scoring reads word text from "text", while the other types
                        // read "char" and also require info.tipId.
                        if(coreType.equals("en.pred.score")){
                            textDetails += "段落测评的细节分数只有4分制\n";
                            JSONArray words = (JSONArray) result.get("details");
                            for (int i = 0; i < words.length(); i++) {
                                String word = ((JSONObject) words.get(i)).getString("text");
                                String score = ((JSONObject) words.get(i)).getString("score");
                                textDetails += word + "[" + score + "]";
                            }

                        }else{
                            JSONObject info = (JSONObject) result.get("info");
                            String tipId = info.getString("tipId");
                            Log.i(TAG, "info tipId:" + tipId);
                            textDetails += "提示信息 tipId:" + tipId;
                            if (info.has("tips")) {
                                String tips = info.getString("tips");
                                Log.i(TAG, "info tips:" + tips);
                                textDetails += ",tips:" + tips;
                            }
                            textDetails += "\n";
                            JSONArray words = (JSONArray) result.get("details");
                            double detailAllScore = 0;
                            int len = words.length();
                            // overall and every detail score are parsed as numbers here: with
                            // precision 0.5 they may have a fractional part.
                            double sentenceScore = Double.valueOf(overall);
                            // With one detail, a mismatch with overall is only reported in the
                            // text; with several, the average replaces sentenceScore, and that
                            // replacement is only logged.
                            if (len == 1) {
                                String word = ((JSONObject) words.get(0)).getString("char");
                                String score = ((JSONObject) words.get(0)).getString("score");
                                detailAllScore = Double.valueOf(score);
                                if (sentenceScore != detailAllScore) {
                                    textDetails += "句子测评总分数:" + sentenceScore + ",不等于细节分数:" + detailAllScore + "\n";
                                    Log.i(TAG, "句子测评总分数:" + sentenceScore + ",不等于细节分数:" + detailAllScore);
                                }
                                textDetails += word + "[" + score + "]";
                            } else {
                                for (int i = 0; i < len; i++) {
                                    String word = ((JSONObject) words.get(i)).getString("char");
                                    String score = ((JSONObject) words.get(i)).getString("score");
                                    detailAllScore += Double.valueOf(score);
                                    textDetails += word + "[" + score + "]";
                                }
                                // For scores 80, 90 and 95 the sum is 265 and the average 88.33...,
                                // which is compared with overall.
                                if (sentenceScore != detailAllScore / len) {
                                    sentenceScore = detailAllScore / len;
                                    Log.i(TAG, "句子测评总分数不等于细节总分数的平均数，所以取后者作为总分数:" + sentenceScore);
                                }
                            }
                        }
                    }

                    Log.i(TAG, "textDetails:" + textDetails);
                    textDetails += "\n\n";
                    // setResult looks for the substring "error", so the raw JSON appended here
                    // triggers its reset whenever the response contains that word anywhere.
                    setResult(textDetails + jsonString);

                } catch (JSONException e) {
                    e.printStackTrace();
                    // The message starts with "测评错误" and contains "error:", so setResult always
                    // resets the button and stops a still-recording engine.
                    setResult("测评错误:" + "\n" + "error:" + e.getMessage() + "\n\n" + jsonString);
                }
            }

            return 0;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work);
        // init must run first: setParams and showView read serverType, coreType and refText, and
        // bindEvents uses the engine and params.
        init();
        setParams();
        showView();
        bindEvents();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The engine is cancelled only mid-recording; a stopped engine is left to deliver its
        // result.
        if(engine != 0 && status == engine_status.RECORDING){ //正在录音中
            SSound.ssound_cancel(engine);
            status = engine_status.STOP;
        }

        if(recorder != null){
            recorder.stop();
            recorder = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.work, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed with no action.
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //初始化操作
    private void init(){
        //获取传入的参数
        Intent intent = getIntent();
        serverType = intent.getStringExtra("serverType");
        coreType = intent.getStringExtra("coreType");
        refText = intent.getStringExtra("refText");

        resultView = findViewById(R.id.work_textView1);
        resultView.setMovementMethod(ScrollingMovementMethod.getInstance());
        recordButton = findViewById(R.id.work_button1);
        replayButton = findViewById(R.id.work_button2);
        proBar = findViewById(R.id.work_volume_progress_bar);

        // If creation fails, currentEngine is left unchanged, so the next screen with the same
        // type tries again.
        if(currentEngine == null || !currentEngine.equals(serverType)){
            long time_start = System.currentTimeMillis();

            // Any serverType other than "native" selects the cloud service, which is set before
            // ssound_init is called.
            if(serverType.equals("native")){
                SSound.setServerType("native");
            }else{
                SSound.setServerType("cloud");  // default
            }

            engine = SSound.ssound_init(this);  //创建引擎，失败返回 0
            long time_end = System.currentTimeMillis();
            long time_diff = time_end-time_start ; //毫秒ms

            time_start = 0;
            time_end = 0;

            if(engine != 0) {
                Log.d(TAG, "初始化用时：" + time_diff);
                setResult("初始化用时:" +time_diff );
                currentEngine = new String(serverType);
            }else{
                setResult("create engine failed");
            }
        }

        // The recorder is a shared instance from getInstance rather than one per activity.
        recorder = AIRecorder.getInstance();

    }

    //构造测评参数
    private void setParams() {
        params = new JSONObject();
        try {
            // Audio is described as 16 kHz, 2 bytes per sample, mono, uncompressed wav.
            JSONObject audio = new JSONObject("{\"audioType\": \"wav\",\"sampleBytes\": 2,\"sampleRate\": 16000,\"channel\": 1,\"compress\": \"raw\"}");
            JSONObject user = new JSONObject("{\"userId\":\"demo.user@mail.example\"}");
            JSONObject request = new JSONObject();

            params.put("app", user);
            //coreProvideType 用于选择测评内核类型，云测评（cloud）或本地(native)测评
            if(serverType.equals("native")){
                params.put("coreProvideType", "native");
            }else{
                params.put("coreProvideType", "cloud");
            }

            request.put("rank", rank);
            //coreType 评测细项类型
            if(serverType.equals("cloud")) {
                if (coreType.equals("en.sent.score")) {
                    coreType = "en.sent.score";
                } else if (coreType.equals("en.word.score")) {
                    coreType = "en.word.score";
                }else if (coreType.equals("en.pred.score")) {
                    coreType = "en.pred.score";
                }
            }
            request.put("coreType", coreType);
            //refText 用于传递各种评测类型中作为标答数据的数据段
            if(coreType.contains("exam")){
                request.put("refText", new JSONObject().put("lm", refText));
                request.put("precision", precision);
            }else {
                request.put("refText", refText);
            }

            if(coreType.contains("pred")){
                request.put("precision", precision);
            }

            // put replaces an existing key, so whatever precision was put earlier, the request
            // always carries precision 0.5 and rateScale 0.8.
            precision = 0.5;
            rateScale = 0.8;
            request.put("precision", precision);
            request.put("rateScale", rateScale);

            params.put("audio", audio);
            params.put("request", request);
            Log.d(TAG,"params:" + params.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //显示页面参考文本
    private void showView(){
        setTitle("["+serverType+"]  "+coreType);
        //显示参考文本
        refView = findViewById(R.id.work_textView2);
        refView.setText(refText);
    }

    // 处理进度条 和停止录音的线程
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            float time = 0;
            while(true){
                if(status == engine_status.STOP || time > recordDuration) {
                    break;
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                double recordStopTime = System.currentTimeMillis()/1000.0;
                time = (float) (recordStopTime - recordStartTime);

                int progress = Math.round(time*100/recordDuration);

                proBar.setProgress(progress);
            }
            // The recorder is stopped here only when the time limit ended the recording. The engine
            // stop is called even when a manual stop already stopped the engine.
            if(status == engine_status.RECORDING) {
                recorder.stop();  //停止录音
            }
            ssound_start_date1 = System.currentTimeMillis();
            SSound.ssound_stop(engine); //停止引擎
            status = engine_status.STOP;
            // After a manual stop the button already reads "record", so only a time-limit stop
            // updates it, on the UI thread.
            if(recordButton.getContentDescription().equals("stop")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recordButton.setContentDescription("record");  //更新按钮显示:开始录音
                    }
                });
            }

            proBar.setProgress(0);
        }
    };

    //响应事件（录音按钮和回放按钮）
    private void bindEvents(){
        recordButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears old output; an empty string cannot contain "error", so no reset happens
                // here.
                setResult("");
                if(recordButton.getContentDescription().equals("record")){

                    // Receives the recording id from ssound_start; it later names the wav file.
                    byte[] data = new byte[64];
                    // Set to "stop" before starting, so a failed start can simply switch it back.
                    recordButton.setContentDescription("stop");

                    int rv = SSound.ssound_start(engine , params.toString() , data ,callback , WorkActivity.this);
                    if(rv != 0){
                        recordButton.setContentDescription("record");
                        setResult("engine_start failed");
                        return;
                    }
                    recordStartTime = System.currentTimeMillis()/1000.0;
                    if(coreType.contains("en.")) {
                        // For a ten-word English text the limit is 5 + 0.6*10 = 11 seconds.
                        recordDuration = 5 + 0.6f*AiUtil.getWordCount(refText);  // 规定超过该时长自动停止
                    }else{
                        recordDuration = 5 + 0.6f*AiUtil.getHanziCount(refText);
                    }

                    // Set before the timer thread starts: a status still STOP from the previous
                    // run would otherwise end its loop at once.
                    status = engine_status.RECORDING;  //更新引擎状态

                    new Thread(timerRunnable).start();  //启动停止录音的线程

                    String dataStr = new String(data).trim();   //获取录音id
                    //录音开始
                    String audioPath = AiUtil.getFilesDir(getApplicationContext()).getPath() + "/ssound/" + dataStr + ".wav";
                    // Chunks with a positive length are fed to the engine; any other length only
                    // logs the VAD callback.
                    recorder.start(audioPath, new AIRecorder.Callback() {
                        @Override
                        public void run(byte[] data, int len){
                            if (len > 0) {
                                SSound.ssound_feed(engine, data, len);
                            } else {
                                // vad 时间回调
                                Log.d("vad:", "vad time callback");
                            }
                        }
                    });

                }else {
                    // Setting STOP also ends the timer thread's loop within about 20 ms, and that
                    // thread then stamps ssound_start_date1 again.
                    recordButton.setContentDescription("record");  //更新按钮显示
                    recorder.stop();
                    SSound.ssound_stop(engine);  //停止引擎
                    status = engine_status.STOP;

                    ssound_start_date1 = System.currentTimeMillis();
                    Log.d(TAG,"ssound_start_date1:" + ssound_start_date1);
                }
            }
        });

        //回放按钮监听函数
        replayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //回放
                if(recorder != null){
                    recorder.playback();
                }
            }
        });
    }

    /**
     * Posts to the UI thread so the callback and the timer thread can call it. Any text containing
     * "error" resets the button to "record" and, mid-recording, stops the engine.
     */
    private void setResult(String result){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(result.contains("error")){
                    recordButton.setContentDescription("record");
                    if(status == engine_status.RECORDING){
                        SSound.ssound_stop(engine);  //停止引擎
                        status = engine_status.STOP;
                    }
                }
                resultView.setText(result);
            }
        });

    }

    /**
     * Adds the device id to the cfg JSON and copies it into a 1024-byte zero-padded buffer,
     * cutting off anything longer, which ssound_opt then fills. If it returns a positive length,
     * that many bytes are returned; otherwise the whole 1024-byte buffer becomes the string,
     * padding included.
     */
    private String getSerialNumber(String cfg) {
        String ret = null;
        byte[] id = new byte[64];

        SSound.ssound_get_device_id(id,WorkActivity.this);
        JSONObject json = null;
        try {
            json = new JSONObject(cfg);
            json.put("deviceId", new String(id).trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        byte[] cfg_b = Arrays.copyOf(json.toString().getBytes(), 1024);

        int len = SSound.ssound_opt(0,6,cfg_b,1024);

        if(len > 0){
            ret = new String(cfg_b,0,len);
        }else{
            ret = new String(cfg_b);
        }

        return ret;
    }
}
