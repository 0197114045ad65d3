/*
 * Runs one HTTP request through TaskScheduler and reports its outcome through a two-method
 * Callback. httpPost or httpGet stores the request fields on this instance and schedules it, and
 * doInBackground performs the call through SDKUtils.httpConnect. The onSuccess, onFail and
 * onCancel overrides forward to the callback, and each of them tolerates a null callback. The
 * static helpers build request bodies as JSON or URL-encoded form text.
 */
package com.sollarix.utils;

import android.util.Log;

import com.sollarix.utils.async.Task;
import com.sollarix.utils.async.TaskScheduler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class CommonHttpTask extends Task<String> {
    private static final String TAG="CommonHttpTask";
    private String method;
    private String url;
    private String params;
    private Callback callback;
    private String contentType;

    public interface Callback {
        void onSuccess(String data);

        void onFail(String msg);
    }

    public void httpPost(String url, String params, String contentType, Callback callback) {
        method="POST";
        this.url=url;
        // A null body becomes an empty string before it reaches httpConnect.
        this.params = params==null?"":params;
        this.contentType = contentType;
        this.callback = callback;
        TaskScheduler.execute(this);
    }

    /**
     * GET leaves params and contentType as they are, which is null on a fresh instance, and passes
     * them to httpConnect unchanged.
     */
    public void httpGet(String url, Callback callback) {
        method="GET";
        this.url=url;
        this.callback = callback;
        TaskScheduler.execute(this);
    }

    @Override
    public String doInBackground() {
        Log.i(TAG,method+" URL: "+url);
        try {
            // Any exception is logged and turned into a null return, which onSuccess reports as a
            // failure.
            return SDKUtils.httpConnect(url, method, contentType, params);
        } catch (Exception e) {
            Log.e(TAG,"Exception: "+e.getLocalizedMessage());
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onSuccess(String result) {
        if (null != callback){
            if (result == null){
                callback.onFail("Http response is null!");
            }else {
                callback.onSuccess(result);
            }
        }
    }

    @Override
    public void onFail(Throwable e) {
        if (null != callback) {
            callback.onFail(e.getLocalizedMessage());
        }
    }

    @Override
    public void onCancel() {
        if (null != callback) {
            callback.onFail("HttpTask was cancelled!");
        }
    }

    /**
     * 将map转换成json格式的字符串
     *
     * @param map 数据源
     * @return str
     */
    public static String map2jsonStr(Map<String, Object> map) {
        // A null map gives an empty string rather than "{}".
        if (map == null) return "";
        return new JSONObject(map).toString();
    }

    /**
     * 将map转换成form表单格式的字符串
     * 字符会被UTF-8转码
     *
     * @param map 数据源
     * @return str
     */
    public static String map2formStr(Map<String, Object> map) {
        // URL-encodes values but not keys, and turns null values into empty text. Pairs are joined
        // with a trailing "&", which is then cut off. For example, {a=1, b=null} gives "a=1&b=".
        // Pair order follows the map's key iteration.
        if (map == null || map.isEmpty()) return "";
        String params = "";
        for (String key : map.keySet()) {
            String value;
            if (map.get(key) != null) {
                try {
                    value = URLEncoder.encode(String.valueOf(map.get(key)), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    value = "";
                }
            } else {
                value = "";
            }
            params += key + "=" + value + "&";
        }
        return params.substring(0, params.lastIndexOf("&"));
    }
}
