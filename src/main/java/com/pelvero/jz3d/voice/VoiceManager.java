/*
 * Routes Unity's voice requests: playback goes to VoicePlayer, and recording goes either to
 * MyAudioRecorder or, when isTranslation is set, to VoiceSdkRecorder, which drives the Baidu
 * recognizer built in init. init must run before startRecord or destroyRecognizer, since curAct
 * and myRecognizer are only set there. Both recording paths end in VoiceUtil.encodeVoiceFile on
 * the saved path. The plain recorder calls it on stop. The recognizer path calls it from
 * DialogListener, with the recognized text or, on error, an empty one.
 */
package com.pelvero.jz3d.voice;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import com.baidu.aip.asrwakeup3.core.recog.IStatus;
import com.baidu.aip.asrwakeup3.core.recog.MyRecognizer;
import com.baidu.aip.asrwakeup3.core.recog.RecogResult;
import com.baidu.aip.asrwakeup3.core.recog.listener.ChainRecogListener;
import com.baidu.aip.asrwakeup3.core.recog.listener.IRecogListener;
import com.pelvero.jz3d.GYPermissionHelper;
import com.pelvero.jz3d.UnityMessageSender;
import com.pelvero.jz3d.permission.PermissionParam;
import com.pelvero.jz3d.permission.api.IAction;

import java.util.List;

public class VoiceManager implements IStatus {

    private static VoiceManager sInstance;
    private String savedPath;
    private MyAudioRecorder audioRecorder = new MyAudioRecorder();
    private Activity curAct = null;

    /**
     * Kept from the last startRecord, so that stopRecord ends the same kind of recording that was
     * started.
     */
    private Boolean isTranslation = false;

    /**
     * Creates the single instance on the first call; later calls return that instance, and init is
     * not run again.
     */
    public static VoiceManager getInstance() {
        if (sInstance == null) {
            sInstance = new VoiceManager();
        }
        return sInstance;
    }
    /**
     * 初始化百度识别
     * @param activity
     */

    public void init(Activity activity) {
        curAct = activity;
        load();
        // The chain lets further listeners be added; here only DialogListener receives recognizer
        // events.
        ChainRecogListener listener = new ChainRecogListener();
        listener.addListener(new DialogListener());
        myRecognizer = new MyRecognizer(activity, listener);
        VoiceSdkRecorder.getInstance().init(myRecognizer);
    }
    /**
     * 加载ilbc编译链接库
     */
    private void load() {
        try {
            System.loadLibrary("ilbc");
        } catch (Throwable e) {
            Log.e("VoiceManager", "加载ilbc库异常 ：" + e.toString());
        }
    }

	/**
	* 播放声音
	* param:路径
	*/
	
    public void startPlay(String path) {
        // A clip still playing is stopped before the new one starts; VoicePlayer.startPlay makes a
        // similar check on its own thread field.
        if (VoicePlayer.getIsPlaying()) {
            VoicePlayer.stopPlay();
        }
        VoicePlayer.startPlay(path);
    }
    /**
     * 结束播放
     */
    public void stopPlay(){
        VoicePlayer.stopPlay();
    }

    /***
	* 开始录音
	* param：保存的路径
	*/
    public void startRecord(String savedPath, boolean isTranslation) {
        // Stored before the permission check, so even a refused start changes savedPath and
        // isTranslation for a later stopRecord.
        this.savedPath = savedPath;
        this.isTranslation = isTranslation;


        if (PackageManager.PERMISSION_GRANTED == curAct.getPackageManager().checkPermission("android.permission.RECORD_AUDIO", curAct.getPackageName())) {
            // Unity gets an empty OnRealStartRecordCallBack as the start signal; the same callback
            // carrying "close" means no recording began.
            UnityMessageSender.sendToSdk("OnRealStartRecordCallBack", "");
            if (this.isTranslation) {
                VoiceSdkRecorder.getInstance().start(savedPath);
            } else {
                audioRecorder.startRecording(savedPath);
            }
        } else {

            UnityMessageSender.sendToSdk("OnRealStartRecordCallBack", "close");
            // The permission result is only logged, so once the user grants it, Unity must call
            // startRecord again.
            GYPermissionHelper.openAudio(new IAction() {
                @Override
                public void onAction(int requestCode, List<PermissionParam> granted, List<PermissionParam> denied) {
                    if (denied.size() > 0) {
                        Log.e("AUDIO", "onAction: " + "拒绝使用录音");
                    } else {
                        Log.e("AUDIO", "onAction: " + "同意使用录音");
                    }

                }
            }, curAct);
        }
    
    }
    /**
     * 结束录音
     */
    public void stopRecord() {
        // If startRecord never reached a recorder, this still calls stop on whichever path the
        // stored flag selects.
        if (isTranslation) {
            stopSdkRecord();
        } else {
            audioRecorder.stopRecording();
        }
    }
    /**
     * 结束百度sdk录音
     */
    public void stopSdkRecord() {
        VoiceSdkRecorder.getInstance().stop();
    }
    /**
     * 销毁识别
     */
    public void destroyRecognizer() {
        myRecognizer.release();
    }



    protected MyRecognizer myRecognizer;


    protected class DialogListener implements IRecogListener {
        @Override
        public void onAsrReady() {

        }

        @Override
        public void onAsrBegin() {

        }

        @Override
        public void onAsrEnd() {

        }

        @Override
        public void onAsrPartialResult(String[] results, RecogResult recogResult) {

        }

        @Override
        public void onAsrFinalResult(String[] results, RecogResult recogResult) {

            // Only the first candidate text is kept; it is sent to Unity together with the
            // recording's length.
            VoiceUtil.encodeVoiceFile(savedPath, results[0]);
        }

        @Override
        public void onAsrFinish(RecogResult recogResult) {

        }

        @Override
        public void onAsrFinishError(int errorCode, int subErrorCode, String descMessage, RecogResult recogResult) {
            // Error code 7 is not reported to Unity as "close", but every error still encodes the
            // saved file with an empty word, so Unity still gets a length callback.
            if (errorCode != 7) {
                UnityMessageSender.sendToSdk("OnRealStartRecordCallBack", "close");
            }
            VoiceUtil.encodeVoiceFile(savedPath, "");
        }

        @Override
        public void onAsrLongFinish() {

        }

        @Override
        public void onAsrVolume(int volumePercent, int volume) {

        }

        @Override
        public void onAsrAudio(byte[] data, int offset, int length) {


        }

        @Override
        public void onAsrExit() {

        }

        @Override
        public void onOfflineLoaded() {

        }

        @Override
        public void onOfflineUnLoaded() {
            
        }

        @Override
        public void onAsrOnlineNluResult(String nluResult) {

        }
    }


}
