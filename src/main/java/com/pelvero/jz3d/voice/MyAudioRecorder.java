package com.pelvero.jz3d.voice;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.pelvero.jz3d.UnityMessageSender;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MyAudioRecorder implements Runnable{

    String LOG = "Recorder ";
    public static final int RECORDER_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;//单声道
    public static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;//16位的pcm
    //音频来源，主要麦克风
    public static final int AUDIO_RESOURCE = MediaRecorder.AudioSource.MIC;
    public static final int SAMPLERATE = 16000;//16K
    private AudioRecord audioRecord;
    private byte[] samples;//音频数据
    private String targetPath;
    private volatile boolean isRecording = false;
    private int audioBufSize = 0;//每次读取的buff

    private int bufferRead = 0;//读取的字节数

    private Thread recordThread;


    /**
     * 开始录音
     */
    @SuppressLint("MissingPermission")
    public void startRecording(String path) {

        this.targetPath = path;
        audioBufSize = AudioRecord.getMinBufferSize(SAMPLERATE, RECORDER_CHANNEL_CONFIG, AUDIO_FORMAT);
        if(audioBufSize == AudioRecord.ERROR_BAD_VALUE){
            Log.e(LOG,  "audioBufSize error");
            return;
        }

        // One read fills this buffer, sized to the minimum the platform reports for 16 kHz mono
        // 16-bit input.
        samples = new byte[audioBufSize];
        // The recorder is only built when absent; run() releases it and sets it to null after each
        // session, so every new session gets a fresh one.
        if (audioRecord == null) {
            audioRecord = new AudioRecord(AUDIO_RESOURCE, SAMPLERATE, RECORDER_CHANNEL_CONFIG, AUDIO_FORMAT, audioBufSize);
        }

        try {
            // If opening fails, Unity is told with "close" and no recording thread starts.
            os = new FileOutputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            UnityMessageSender.sendToSdk("OnRealStartRecordCallBack", "close");
            return;
        }
        // Set before the thread starts, so a stop that comes first is not undone by the thread.
        isRecording = true;
        (recordThread = new Thread(this)).start();

    }

    /**
     * 结束录音
     */
    public void stopRecording() {
        isRecording = false;
        // Encoding runs on this thread once the recording thread has finished its last read and
        // write and closed the file.
        try {
            if (recordThread != null) {
                recordThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        VoiceUtil.encodeVoiceFile(targetPath, "");
    }



    /**
     * 是否在录音
     */
    public boolean isRecording() {
        return isRecording;
    }


    FileOutputStream os;

    @Override
    public void run() {
        audioRecord.startRecording();
        while (isRecording) {
            bufferRead = audioRecord.read(samples, 0, audioBufSize);
            // Only the bytes read are written; any error code ends the session.
            if(bufferRead >= 0){
                try {
                    os.write(samples, 0, bufferRead);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else{
                isRecording = false;
                // A failed read ends the session and tells Unity with "close", the same message
                // used when recording cannot start.
                UnityMessageSender.sendToSdk("OnRealStartRecordCallBack", "close");
            }
        }
        try {
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        audioRecord.stop();
        audioRecord.release();
        audioRecord = null;
    }
}
