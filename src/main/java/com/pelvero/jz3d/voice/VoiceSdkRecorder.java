/*
 * Holds the recognizer that VoiceManager.init hands over and turns start, stop and cancel into
 * calls on it. init must come first, since myRecognizer is null until then.
 */
package com.pelvero.jz3d.voice;

import android.util.Log;

import com.baidu.aip.asrwakeup3.core.recog.IStatus;
import com.baidu.aip.asrwakeup3.core.recog.MyRecognizer;

import java.util.HashMap;
import java.util.Map;

public class VoiceSdkRecorder implements IStatus {


    private static VoiceSdkRecorder _instance;

    private VoiceSdkRecorder() {

    }

    public static VoiceSdkRecorder getInstance() {
        if (_instance == null) {
            _instance = new VoiceSdkRecorder();
        }
        return _instance;
    }

    public void init(MyRecognizer _myRecognizer) {
        myRecognizer = _myRecognizer;

    }

    protected MyRecognizer myRecognizer;

    // 拼接识别参数并开始识别，录音同时保存到 outfile
    protected void start(String outfile) {

        // The outfile entry names the path the recognizer saves audio to; this is VoiceManager's
        // savedPath, which DialogListener later encodes.
        Map<String, Object> params = new HashMap<String, Object>();

        params.put("accept-audio-data", true);
        params.put("accept-audio-volume", false);
        params.put("accept-audio-data", true);
        params.put("outfile", outfile);
        params.put("pid", 15373);
        params.put("vad", "touch");

        Log.e("Main2Activity", "设置的start输入参数：" + params);
        myRecognizer.start(params);

    }

    protected void stop() {

        myRecognizer.stop();
    }


    protected void cancel() {

        myRecognizer.cancel();
    }


}
