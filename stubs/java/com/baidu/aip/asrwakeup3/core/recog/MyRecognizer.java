/*
 * Stand-in for Baidu speech recognition's recogniser (com.baidu.aip.asrwakeup3.core.recog
 * .MyRecognizer). Recognition is a remote service not available here: start records 16 kHz 16-bit
 * mono PCM from the microphone to the "outfile" parameter, and stop reports an empty result; the
 * listener is called on the main looper, as the service calls it.
 */
package com.baidu.aip.asrwakeup3.core.recog;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.baidu.aip.asrwakeup3.core.recog.listener.IRecogListener;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

public class MyRecognizer {
    private static final int SAMPLE_RATE = 16000;
    // The service's code for a recording error.
    private static final int ERROR_AUDIO = 3;

    private final IRecogListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean recording;
    private volatile String error;
    private Thread thread;

    /**
     * The context is unused here and a second instance may be made at any time, whereas the real
     * recognizer builds its speech engine from the context and throws while another instance is
     * unreleased.
     */
    public MyRecognizer(Context context, IRecogListener listener) {
        this.listener = listener;
    }

    public void start(Map<String, Object> params) {
        if (thread != null) {
            cancel();
        }
        // Only "outfile" is read from the map, whereas the real recognizer sends the whole map to
        // its engine as JSON.
        final String outfile = (String) params.get("outfile");
        recording = true;
        error = null;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(outfile);
            }
        }, "MyRecognizer");
        thread.start();
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onAsrReady();
                listener.onAsrBegin();
            }
        });
    }

    private void record(String outfile) {
        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord rec = null;
        try (FileOutputStream out = new FileOutputStream(outfile)) {
            rec = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size);
            rec.startRecording();
            byte[] buf = new byte[size];
            while (recording) {
                int n = rec.read(buf, 0, size);
                if (n < 0) {
                    error = "read " + n;
                    break;
                }
                out.write(buf, 0, n);
                if (n == 0) {
                    Thread.sleep(10);
                }
            }
        } catch (IOException | RuntimeException | InterruptedException e) {
            error = e.toString();
        } finally {
            if (rec != null) {
                rec.release();
            }
        }
    }

    private void finish() {
        recording = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }

    /**
     * Ends the recording; the file is complete before the result is reported.
     */
    public void stop() {
        if (thread == null) {
            return;
        }
        finish();
        final String failure = error;
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onAsrEnd();
                if (failure != null) {
                    listener.onAsrFinishError(ERROR_AUDIO, 0, failure, new RecogResult(new String[0], ERROR_AUDIO));
                } else {
                    String[] results = {""};
                    RecogResult result = new RecogResult(results, 0);
                    listener.onAsrFinalResult(results, result);
                    listener.onAsrFinish(result);
                }
                listener.onAsrExit();
            }
        });
    }

    /**
     * Ends the recording with no result.
     */
    public void cancel() {
        if (thread == null) {
            return;
        }
        finish();
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onAsrExit();
            }
        });
    }

    public void release() {
        cancel();
    }
}
