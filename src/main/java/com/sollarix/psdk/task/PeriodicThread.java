/*
 * Runs a heartbeat on its own thread, POSTing the shared params as plain JSON every 60 to 69
 * seconds to a report host derived from the default URL. The map is filled once by assembleParams
 * at construction, then each round adds a serial number, the chosen delay and the current time;
 * updateRoleCp may add combat power from another thread. When the server answers code 0 with
 * data.offline 1, the msg text is posted to the Handler and the loop ends; interrupt() also stops
 * it.
 */
package com.sollarix.psdk.task;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.sollarix.psdk.SollaRix;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PeriodicThread extends Thread {

    private static final String TAG = PeriodicThread.class.getSimpleName();

    private String url = "https://fs.sdkhost.example";
    private Map<String, Object> params;
    private Handler mHandler;
    private int serialId = 0;
    private volatile boolean isAlive = true;

    public PeriodicThread(Map<String, Object> params, Handler handler) {
        // Swaps the first "fs" to reach the heartbeat host, then appends /report/h before applying
        // apiUrl.
        url = url.replaceFirst("fs", "sbx");
        url = SDKUtils.apiUrl(url + "/report/h");
        // Wraps the map rather than copying it, so the caller's map stays the backing store.
        this.params = Collections.synchronizedMap(params);
        ApiTask.assembleParams(SollaRix.getInstance().getMainActivity(), this.params);
        mHandler = handler;
        setUncaughtExceptionHandler(new ErrHandler());
    }

    /**
     * The new value goes out with the next report. params is a synchronized map shared with the
     * caller's thread.
     */
    public void updateRoleCp(Long cp) {
        params.put("combatPower", cp);
    }

    @Override
    public void run() {
        while (isAlive) {
            try {
                // 每60~69秒上报一次
                int delay = (int) (60 + Math.random()*10);
                SDKLogger.d(TAG, String.format("PeriodicThread sleep %ss", delay));
                // The check after the sleep keeps a round from sending once isAlive has been
                // cleared during the wait.
                sleep(delay*1000);
                if(!isAlive) {
                    break;
                }
                // serialId counts rounds from 1, including rounds whose report fails.
                ++serialId;
                params.put("serialId", serialId);
                params.put("blank", delay);
                params.put("time", System.currentTimeMillis());
                SDKLogger.d(TAG, "URL: " + url);
                String request;
                // Reading the map goes through its lock, as updateRoleCp's write does.
                synchronized (params) {
                    request = new JSONObject(params).toString();
                }
                SDKLogger.d(TAG, "Request: " + request);
                String response = SDKUtils.httpConnect(url, "POST", "application/json", request);
                // Empty replies and non-zero codes are skipped without notice, and the loop waits
                // for the next round.
                if(TextUtils.isEmpty(response)) {
                    continue;
                }
                SDKLogger.d(TAG, "Response: " + response);
                JSONObject data = new JSONObject(response);
                if(data.getInt("code") != 0) {
                    continue;
                }
                String msg = data.getString("msg");
                JSONObject dataJson = data.getJSONObject("data");
                // 服务端要求下线时通知Handler并停止上报
                if(dataJson.getInt("offline") == 1) {
                    Message message = mHandler.obtainMessage();
                    message.obj = msg;
                    mHandler.sendMessage(message);
                    isAlive = false;
                }
            } catch (InterruptedException | IOException | JSONException | RuntimeException e) {
                continue;
            }
        }
    }

    @Override
    public void interrupt() {
        isAlive = false;
        super.interrupt();
        SDKLogger.d(TAG, "PeriodicThread interrupted");
    }

    static class ErrHandler implements UncaughtExceptionHandler{

        @Override
        public void uncaughtException(Thread thread, Throwable err) {
            thread.run();
        }
    }
}
