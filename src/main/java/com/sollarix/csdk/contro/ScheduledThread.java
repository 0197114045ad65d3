/*
 * Polls the red-packet tips endpoint on a background thread, sleeping before each request, and
 * sends each successful data object to the handler as a JSON string; Floating.queryAward uses
 * these strings to show a popup. The request body is RSA-encrypted and wrapped in a content field,
 * and the reply's content field is decrypted before parsing. A queryAwardStrategy of -1 or 1 stops
 * polling; any other value sets the next pause from sleepSeconds. interrupt() clears isAlive so
 * the loop exits.
 */
package com.sollarix.csdk.contro;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.sollarix.csdk.FunSDK;
import com.sollarix.utils.RsaUtil;
import com.sollarix.utils.SDKLogger;
import com.sollarix.utils.SDKUtils;

import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduledThread extends Thread {
    private static final String TAG = "ScheduledThread";
    private volatile boolean isAlive = true;
    private Handler mHandler;
    /**
     * Seconds to wait before the next request; it starts at 60, so the first poll comes a minute
     * after start, and later values come from the server.
     */
    private int sleepSecs = 60;

    public ScheduledThread(Handler h) {
        mHandler = h;
        setUncaughtExceptionHandler(new ErrHandler());
    }

    @Override
    public void run() {
        while (isAlive) {
            try {
                SDKLogger.d(TAG, String.format("ScheduledThread sleep %ss ......", sleepSecs));
                sleep(sleepSecs * 1000L);
                // Ends without a request when isAlive was cleared while the thread slept.
                if (!isAlive) {
                    return;
                }
                // replaceFirst swaps the first "fs" in the text for "zs" before apiUrl processes
                // it.
                String path = SDKUtils.apiUrl("https://fs.sdkhost.example/red-envelope/sdk/tips".replaceFirst("fs", "zs"));
                SDKLogger.d(TAG, "URL: " + path);
                Map<String, Object> params = new ArrayMap<>();
                params.put("token", LoginController.getInstance().getCurrUser().getToken());
                params.put("serverId", FunSDK.getInstance().getRoleBean().getServerId());
                params.put("roleId", FunSDK.getInstance().getRoleBean().getRoleId());
                ApiTask.assembleParams(FunSDK.getInstance().getMainAct(), params);
                String raw = ApiTask.map2jsonStr(params);
                // only the parameter names are logged, the body carries the login token
                SDKLogger.d(TAG, "Request: " + params.keySet());
                // Only the encrypted form of the parameter JSON is sent, as the single content
                // field.
                String feed = "{\"content\":\"" + RsaUtil.rsaEncrypt(raw) + "\"}";
                String ret = SDKUtils.httpConnect(path, "POST", "application/json", feed);
                if (TextUtils.isEmpty(ret)) {
                    throw new IOException("response body is null");
                }
                // The reply must be JSON with a content string; the decrypted text is the real
                // response object.
                ret = RsaUtil.rsaDecrypt(new JSONObject(ret).getString("content")); // response content encrypted
                SDKLogger.d(TAG, "Response: " + ret);
                JSONObject result = new JSONObject(ret); // response content object
                if (result.getInt("code") != 0) {
                    throw new JSONException("content code != 0");
                }
                JSONObject data = result.getJSONObject("data");
                Message msg = mHandler.obtainMessage();
                msg.obj = data.toString();
                mHandler.sendMessage(msg);

                int strategy = data.getInt("queryAwardStrategy"); // 查询红包提示搁置策略
                if (strategy == -1 || strategy == 1) {
                    isAlive = false;
                } else {
                    // A missing sleepSeconds throws and is swallowed, so the previous interval is
                    // kept.
                    sleepSecs = data.getInt("sleepSeconds"); // 定时检查间隔
                }
            } catch (InterruptedException | IOException | JSONException e) {
            }
        }
    }

    @Override
    public void interrupt() {
        super.interrupt();
        isAlive = false;
        SDKLogger.d(TAG, "ScheduledThread interrupted");
    }

    static class ErrHandler implements UncaughtExceptionHandler {

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            // A thread can't be started twice: the loop runs again on this one.
            t.run();
        }
    }
}
