/*
 * Polls the red-packet availability endpoint on a background thread and sends each successful data
 * object to the given handler as a JSON string. Each request carries the current login token, the
 * server id, the role id and the common parameters added by ApiTask. A strategy of -1 or 1 ends
 * polling; otherwise the interval field sets the pause before the next request. interrupt() stops
 * the loop by clearing isAlive.
 */
package com.sollarix.csdk.contro;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.sollarix.csdk.FunSDK;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 判断可否下发红包的线程
 */
public class RedStateThread extends Thread {
    private static final String TAG = "RedStateThread";
    /**
     * Cleared by interrupt() or by a stop strategy; it is volatile so a change made on another
     * thread is seen by the loop.
     */
    private volatile boolean isAlive = true;
    private Handler mHandler;

    public RedStateThread(Handler h) {
        mHandler = h;
        setUncaughtExceptionHandler(new ErrHandler());
    }

    @Override
    public void run() {
        while (isAlive) {
            try {
                String path = SDKUtils.apiUrl("https://red-server.sdkhost.example/red-envelope/api/redpacket/available");
                SDKLogger.d(TAG, "URL: " + path);
                Map<String, Object> params = new ArrayMap<>();
                params.put("token", LoginController.getInstance().getCurrUser().getToken());
                params.put("serverId", FunSDK.getInstance().getRoleBean().getServerId());
                params.put("roleId", FunSDK.getInstance().getRoleBean().getRoleId());
                ApiTask.assembleParams(FunSDK.getInstance().getMainAct(), params);

                String feed = ApiTask.map2jsonStr(params);
                // only the parameter names are logged, the body carries the login token
                SDKLogger.d(TAG, "Request: " + params.keySet());

                String content = SDKUtils.httpConnect(path, "POST", "application/json", feed);

                // An empty body or a non-zero code is turned into an exception, so the catch skips
                // the handler and the loop goes around again.
                if (TextUtils.isEmpty(content)) {
                    throw new IOException("response body is null");
                }
                SDKLogger.d(TAG, "Response: " + content);
                JSONObject result = new JSONObject(content); // response content object
                if (result.getInt("code") != 0) {
                    throw new JSONException("content code != 0");
                }
                JSONObject data = result.getJSONObject("data");
                // The message is sent before the strategy is read, so the handler still receives
                // the last result when polling stops.
                Message msg = mHandler.obtainMessage();
                msg.obj = data.toString();
                mHandler.sendMessage(msg);

                int strategy = data.getInt("strategy"); // 查询红包搁置策略
                if (strategy == -1 || strategy == 1) {
                    isAlive = false;
                } else {
                    // interval is in seconds and defaults to 60 when it is missing.
                    int sleepSecs = data.optInt("interval", 60); // 休眠时间间隔
                    SDKLogger.d(TAG, String.format("RedStateThread sleep %ss ......", sleepSecs));
                    // The long multiply keeps large values from overflowing int: 30 becomes 30000
                    // ms.
                    sleep(sleepSecs * 1000L);
                }
            } catch (InterruptedException | IOException | JSONException e) {
            }
        }
    }

    @Override
    public void interrupt() {
        super.interrupt();
        isAlive = false;
        SDKLogger.d(TAG, "RedStateThread interrupted");
    }

    static class ErrHandler implements UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // A thread can't be started twice: the loop runs again on this one.
            t.run();
        }
    }
}
