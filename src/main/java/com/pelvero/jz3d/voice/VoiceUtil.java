/*
 * Turns a finished recording into the file Unity uses and reports it. encodeVoiceFile reads the
 * PCM file and encodes it with VoiceProcessor into a sibling file whose name adds a "gy" suffix.
 * It then sends the recognized word and the duration that getFileLength computes.
 */
package com.pelvero.jz3d.voice;

import android.util.Log;

import com.pelvero.jz3d.UnityMessageSender;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class VoiceUtil {
    /***
     * 获取文件时长
     * @param filePath
     * @return
     */
    public static int getFileLength(String filePath) {

        int length = 0;

        File file = new File(filePath);
        if (file.exists()) {
            // Dividing the byte count by 16000 samples per second and by the 2 bytes of
            // ENCODING_PCM_16BIT gives whole seconds: 64000 bytes yield 2, and any part-second is
            // truncated.
            length = (int) file.length() / MyAudioRecorder.SAMPLERATE / MyAudioRecorder.AUDIO_FORMAT;
        } else {
            Log.e("fdddd ", "no exists");
        }


        return length;
    }

    /***
     * 编码录音文件
     * @param targetPath pcm录音文件路径
     * @param word 语音识别的文字
     */
    public static void encodeVoiceFile(String targetPath, String word) {
        try {

            File input = new File(targetPath);

            FileInputStream fin = new FileInputStream(input);
            // The buffer is one byte longer than the file, so the encoder receives the file's
            // bytes followed by one zero byte.
            byte[] buffer = new byte[(int) input.length() + 1];
            fin.read(buffer);
            fin.close();
            byte[] result = VoiceProcessor.encode(20, buffer);

            File file = new File(targetPath + "gy");
            if (file.exists()) {
                file.delete();
            }
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(result, 0, result.length);
            fos.close();

            Log.e("endENCODETime ", String.valueOf(System.currentTimeMillis()));

            // The message is the word, a plus sign and the seconds, for example "hello+2", or "+2"
            // after a recognition error; if an exception is caught below, no message is sent.
            UnityMessageSender.sendToSdk("OnStartRecordCallBack", word + '+' + getFileLength(targetPath));
        } catch (FileNotFoundException e) {
            Log.e("VoiceUtil", "Record file not found.");
        } catch (IOException e) {
            Log.e("VoiceUtil", "Record encode file save failed.");
        }
    }

}
