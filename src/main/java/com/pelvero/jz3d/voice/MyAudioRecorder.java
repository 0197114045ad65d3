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
    private boolean isRecording = false;
    private int audioBufSize = 0;//每次读取的buff

    private int bufferRead = 0;//读取的字节数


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
            // If opening fails, os stays null or keeps the previous stream, and the recording
            // thread still starts.
            os = new FileOutputStream(path);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        new Thread(this).start();

    }

    /**
     * 结束录音
     */
    public void stopRecording() {
        isRecording = false;
        // Encoding runs right after the flag is cleared, on this thread, while the recording
        // thread may still be finishing its last read and write.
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
        isRecording = true;
        while (isRecording) {
            bufferRead = audioRecord.read(samples, 0, audioBufSize);
            // The whole buffer is written even when fewer bytes were read, so a short read appends
            // stale bytes from the previous read.
            if(AudioRecord.ERROR_INVALID_OPERATION != bufferRead){
                try {
                    os.write(samples);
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
        // The stream os is never closed here.
        audioRecord.stop();
        audioRecord.release();
        audioRecord = null;
    }
}
